package AlneLin;

/**
 * A property of an entity schema.
 */
public class SchemaProperty {
    public String name;

    public SchemaProperty(String name) {
        this.name = name;
    }
}
