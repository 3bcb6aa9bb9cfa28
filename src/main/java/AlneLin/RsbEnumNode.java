package AlneLin;

/**
 * The handler of rsb:enum. Enumerating an item needs the script interpreter; this writes the
 * children's handlers in order.
 */
public class RsbEnumNode implements NodeHandler {
    private final XmlNode node;

    public RsbEnumNode(XmlNode node) {
        this.node = node;
    }

    public void write(ResultWriter target) throws SearchException {
        RsbCallNode.writeChildren(node, target);
    }
}
