package AlneLin;

/**
 * Checks a node that an element relies on.
 */
public class NodeValidator {
    /** Throws when node is missing, such as the parent of an element at the root. */
    public static void validate(XmlNode node) throws ParseException {
        if (node == null) {
            throw new ParseException("rsb", "The element has no enclosing element.", null);
        }
    }
}
