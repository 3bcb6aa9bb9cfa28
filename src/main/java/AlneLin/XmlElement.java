package AlneLin;

import java.util.Vector;

/**
 * An element of an XML tree: its name and its child elements in order.
 */
public class XmlElement {
    private final String name;
    private final Vector children = new Vector();

    public XmlElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getChildCount() {
        return children.size();
    }

    public XmlElement getChild(int i) {
        return (XmlElement) children.elementAt(i);
    }

    public void insertChild(XmlElement child, int i) {
        children.insertElementAt(child, i);
    }

    public void appendChild(XmlElement child) {
        children.addElement(child);
    }

    /**
     * The first child of that name, or null when there is none.
     */
    public XmlElement findChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            if (getChild(i).getName().equals(childName)) {
                return getChild(i);
            }
        }
        return null;
    }

    /**
     * Removes the first child of that name.
     */
    public void removeChildNamed(String childName) {
        children.remove(findChild(childName));
    }

    public void removeChild(XmlElement child) {
        children.remove(child);
    }

    public void removeChildAt(int i) {
        children.removeElementAt(i);
    }
}
