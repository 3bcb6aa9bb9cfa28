package AlneLin;

/**
 * The owner of a DataEngine, called back with its data, events and end.
 */
public interface DataHolder {
    void notifyData(byte[] buffer, String contentName, int contentType);

    void notifyEvent(int eventType, String info);

    void notifyEnd();
}
