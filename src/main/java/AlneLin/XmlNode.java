package AlneLin;

import java.util.Vector;

/**
 * An element of a script tree that a caller builds: its name, attributes (XmlAttribute), own text,
 * children and the handler that runs it.
 */
public class XmlNode {
    public Object handler;
    public Vector attributes = new Vector();
    public String value;
    public String location;
    private final String name;
    private XmlNode parent;
    private final Vector children = new Vector();

    public XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds child as the last child of this node and returns it. */
    public XmlNode addChild(XmlNode child) {
        child.parent = this;
        children.addElement(child);
        return child;
    }

    /** Returns the parent, or null at the root. */
    public XmlNode getParent() {
        return parent;
    }

    public Vector getChildren() {
        return children;
    }

    /** The node's own text. */
    public String getText() {
        return value;
    }
}
