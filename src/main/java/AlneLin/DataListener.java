package AlneLin;

/**
 * Receives the data, events and end reported by a data holder.
 */
public interface DataListener {
    void onData(byte[] buffer, String contentName, int contentType);

    void onEvent(int eventType, String info);

    void onEnd();
}
