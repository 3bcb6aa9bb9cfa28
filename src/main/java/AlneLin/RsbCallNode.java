package AlneLin;

import java.util.Enumeration;

/**
 * The handler of rsb:call. The operation call itself needs the script interpreter; this writes
 * the children's handlers in order.
 */
public class RsbCallNode implements NodeHandler {
    private final XmlNode node;

    public RsbCallNode(XmlNode node) {
        this.node = node;
    }

    public void write(ResultWriter target) throws SearchException {
        writeChildren(node, target);
    }

    /** Runs the handler of each child of node that has one. */
    static void writeChildren(XmlNode node, ResultWriter target) throws SearchException {
        for (Enumeration e = node.getChildren().elements(); e.hasMoreElements();) {
            Object handler = ((XmlNode) e.nextElement()).handler;
            if (handler instanceof NodeHandler) {
                ((NodeHandler) handler).write(target);
            }
        }
    }
}
