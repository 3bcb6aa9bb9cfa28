package AlneLin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item: ordered, case-insensitive, multi-valued string attributes. A name ending in "#" appends
 * a value on set; "name#n" reads value n counted from 1; a null value removes the name. A plain
 * name that is not stored also finds its "prefix:name" form (rows carry "netsuite:" names).
 */
public class ItemFields implements RecordItem, AttributeStore {
    private final LinkedHashMap<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();

    /** The values stored under name, or under the first "prefix:name" when name has no prefix. */
    private Vector<String> lookup(String name) {
        String key = name.toLowerCase();
        Vector<String> found = values.get(key);
        if (found == null && key.indexOf(':') < 0) {
            for (Map.Entry<String, Vector<String>> entry : values.entrySet()) {
                if (entry.getKey().endsWith(":" + key)) {
                    return entry.getValue();
                }
            }
        }
        return found;
    }

    /** The first value, or with "name#n" value n counted from 1; null when absent. */
    public String getValue(String name) {
        int hash = name.lastIndexOf('#');
        if (hash > 0) {
            String index = name.substring(hash + 1);
            if (index.length() == 0) {
                return getValueAt(name.substring(0, hash), 0);
            }
            if (index.chars().allMatch(Character::isDigit)) {
                return getAt(name.substring(0, hash), Integer.parseInt(index));
            }
        }
        return getValueAt(name, 0);
    }

    /** Value i counted from 0; null past the end. */
    public String getValueAt(String name, int i) {
        Vector<String> found = lookup(name);
        return found == null || i < 0 || i >= found.size() ? null : found.elementAt(i);
    }

    /** Value i counted from 1; null past the end. */
    public String getAt(String name, int i) {
        return getValueAt(name, i - 1);
    }

    /** Replaces every value of name; "name#" appends one value; null removes the name. */
    public void setValue(String name, String value) {
        boolean append = name.endsWith("#");
        String key = (append ? name.substring(0, name.length() - 1) : name).toLowerCase();
        if (value == null) {
            values.remove(key);
            return;
        }
        Vector<String> list = values.get(key);
        if (list == null) {
            list = new Vector<String>();
            values.put(key, list);
        } else if (!append) {
            list.clear();
        }
        list.add(value);
    }

    /** Sets value i counted from 0, padding with "" past the end; null removes entry i and shifts the rest down. */
    public void setValueAt(String name, String value, int i) {
        String key = name.toLowerCase();
        Vector<String> list = values.get(key);
        if (value == null) {
            if (list != null && i >= 0 && i < list.size()) {
                list.removeElementAt(i);
            }
            return;
        }
        if (list == null) {
            list = new Vector<String>();
            values.put(key, list);
        }
        while (list.size() <= i) {
            list.add("");
        }
        list.set(i, value);
    }

    public int count(String name) {
        Vector<String> found = lookup(name);
        return found == null ? 0 : found.size();
    }

    public void remove(String name) {
        values.remove(name.toLowerCase());
    }

    /** The stored names, in lower case, in the order they were first set. */
    public String[] getNames() {
        return values.keySet().toArray(new String[0]);
    }

    /** The stored names equal to pattern, or starting with it when it ends in "*"; case-insensitive. */
    public String[] getNames(String pattern) {
        Vector<String> found = findKeys(pattern);
        return found.toArray(new String[0]);
    }

    public Vector findKeys(String pattern) {
        String p = pattern.toLowerCase();
        boolean prefix = p.endsWith("*");
        if (prefix) {
            p = p.substring(0, p.length() - 1);
        }
        Vector<String> found = new Vector<String>();
        for (String key : values.keySet()) {
            if (prefix ? key.startsWith(p) : key.equals(p)) {
                found.add(key);
            }
        }
        return found;
    }

    /** A snapshot of every name and its values. */
    public Object getData() {
        LinkedHashMap<String, Vector<String>> copy = new LinkedHashMap<String, Vector<String>>();
        for (Map.Entry<String, Vector<String>> entry : values.entrySet()) {
            copy.put(entry.getKey(), new Vector<String>(entry.getValue()));
        }
        return copy;
    }

    /** Replaces every name and value with those of a getData snapshot. */
    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        Map<String, Vector<String>> source = (Map<String, Vector<String>>) data;
        values.clear();
        for (Map.Entry<String, Vector<String>> entry : source.entrySet()) {
            values.put(entry.getKey().toLowerCase(), new Vector<String>(entry.getValue()));
        }
    }

    public ItemFields getRecord() {
        return this;
    }

    public String[] listNames() {
        return getNames();
    }

    public String toString() {
        return values.toString();
    }
}
