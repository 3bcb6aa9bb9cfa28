/*
 * Declares one callback for each kind of response event: errors, events, warnings, status codes,
 * named values and flag sets, parsed elements, result counts, raw bytes, lines, headers and
 * footers.
 */
package AlneLin;

/**
 * Receives the events of a response buffer.
 */
public interface ResponseEventHandler {
    void onError(int code, String message);

    void onEvent(String eventName, int level, String message);

    void onWarning(int code, String message);

    void onStatus(int code, String value);

    void onValue(String name, String value);

    void onFlags(String name, boolean[] flags);

    void onElement(String tag, String text, String format, String name, String fieldOffset, boolean parsed);

    void onCount(String resultType, int count, String level);

    void onBytes(byte[] data);

    void onLine(String line);

    void onHeader(String header);

    void onFooter(String footer);
}
