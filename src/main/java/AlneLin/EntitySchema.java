package AlneLin;

import java.util.Vector;

/**
 * The schema of an entity: its properties (SchemaProperty) in output order.
 */
public class EntitySchema {
    public Vector properties = new Vector();
}
