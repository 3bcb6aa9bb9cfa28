package AlneLin;

import java.util.Vector;

/**
 * A simple type with its enumeration values.
 */
public class MetadataSimple extends MetadataNode {
    public Vector values = new Vector();
}
