package AlneLin;

/**
 * An error in a script element; keeps the node for its location.
 */
public class ParseException extends SearchException {
    private final transient XmlNode node;

    public ParseException(String code, String message, XmlNode node) {
        super(code, message);
        this.node = node;
    }

    /** The node that failed, or null. */
    public XmlNode getNode() {
        return node;
    }
}
