package AlneLin;

/**
 * An entity being written, with its schema.
 */
public class EntityState {
    private final EntitySchema schema;

    public EntityState(EntitySchema schema) {
        this.schema = schema;
    }

    public EntitySchema getSchema() {
        return schema;
    }
}
