package AlneLin;

/**
 * The value of one statement parameter; the name is as written in the statement (@name).
 */
public class ParamValue {
    public String name;
    public Object value;

    public ParamValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
