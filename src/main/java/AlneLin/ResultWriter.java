package AlneLin;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects what script handlers write: the text, in blocks, and the values set into items
 * (item name, then attribute name; the default item is named "").
 */
public class ResultWriter {
    private final StringBuilder text = new StringBuilder();
    private int blockStart = 0;
    private String location;
    private final Map<String, Map<String, String>> items = new HashMap<String, Map<String, String>>();

    /** Starts an output block: the text written so far is kept by clear. */
    public void begin() {
        blockStart = text.length();
    }

    /** Appends text; null is ignored. */
    public void write(String s) {
        if (s != null) {
            text.append(s);
        }
    }

    /** Drops the text written since the last begin. */
    public void clear() {
        text.setLength(blockStart);
    }

    public String getText() {
        return text.toString();
    }

    /** Sets the position in the script that messages refer to. */
    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setValue(String item, String attr, String value) {
        items.computeIfAbsent(item, k -> new HashMap<String, String>()).put(attr, value);
    }

    /** Returns the value, or null when the item or attribute is not set. */
    public String getValue(String item, String attr) {
        Map<String, String> values = items.get(item);
        return values == null ? null : values.get(attr);
    }
}
