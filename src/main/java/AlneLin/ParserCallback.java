/*
 * Receives parser events: element starts and ends, entities, raw data chunks, errors and a final
 * completion signal.
 */
package AlneLin;

public interface ParserCallback {
    public void onStart(int id, String name);

    public void onEntity(String id, int escapeType, String data);

    public void onData(byte[] blob, boolean isFinished);

    public void onEnd(int id, String name);

    public void onError(int code, String extra);

    public void onDone();
}
