package AlneLin;

/**
 * A get (no value) or set of a named property.
 */
public class PropertyRequest {
    private final String name;
    private final String value;

    public PropertyRequest(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean isNamed(String n) {
        return name.equalsIgnoreCase(n);
    }

    public boolean isGet() {
        return value == null;
    }

    public String getValue() {
        return value;
    }

    /** "true" in any case is true; anything else false. */
    public boolean getBooleanValue() {
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
