package AlneLin;

import java.util.Vector;

/**
 * A complex type or a field of one: its attributes and child elements, and the schema file it came from.
 */
public class MetadataComposite extends MetadataNode {
    public Vector attributes = new Vector();
    public Vector children = new Vector();
    public String schemaFile = "";
}
