package AlneLin;

import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A cursor over one XML text. Paths are "/"-separated segments: "[i]" is the i-th child element
 * counted from 1, a name the first child element of that local name; "/[1]" is the document
 * element. Names are local (prefixes stripped); fragments may carry undeclared prefixes.
 */
public class ResponseReader {
    private final Vector<String> options = new Vector<String>();
    private Document document;
    private Element current;
    private String path = "";

    /** Stores a "Key=Value" option; "ResolveXPathOnSet=false" changes nothing. */
    public void setOption(String option) {
        options.add(option);
    }

    public void setXml(String xml) throws SearchException {
        try {
            document = XmlRecordParser.parseXml(xml, false);
        } catch (Exception e) {
            if (!lenient) {
                throw new SearchException("500", "Unable to parse the XML: " + StringUtils.getMessage(e));
            }
            document = null;
        }
        current = null;
        path = "";
    }

    /** Moves the cursor; a path that leads nowhere leaves no current element. */
    public void setPath(String newPath) {
        path = newPath;
        Node node = document;
        String[] segments = newPath.split("/");
        for (int s = 0; s < segments.length && node != null; s++) {
            String segment = segments[s];
            if (segment.length() == 0) {
                continue;
            }
            Node parent = node;
            node = null;
            int wanted = segment.startsWith("[") ? StringUtils.toInt(segment.substring(1, segment.length() - 1), 0) : -1;
            int count = 0;
            for (Node n = parent.getFirstChild(); n != null && node == null; n = n.getNextSibling()) {
                if (n instanceof Element && (wanted < 0 ? localName(n).equalsIgnoreCase(segment) : ++count == wanted)) {
                    node = n;
                }
            }
        }
        current = node instanceof Element ? (Element) node : null;
    }

    public String path() {
        return path;
    }

    public String currentName() {
        return current == null ? "" : localName(current);
    }

    public int childCount() {
        return children().size();
    }

    /** The local name of child element i, counted from 0. */
    public String childName(int i) {
        return localName(children().elementAt(i));
    }

    /** The element's own text (its direct text nodes), decoded. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (Node n = current == null ? null : current.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    public int attributeCount() {
        return current == null ? 0 : current.getAttributes().getLength();
    }

    /** The local name of attribute i (xsi:type gives "type"). */
    public String attributeName(int i) {
        return localName(current.getAttributes().item(i));
    }

    public String attributeValue(int i) {
        return current.getAttributes().item(i).getNodeValue();
    }

    private Vector<Node> children() {
        Vector<Node> found = new Vector<Node>();
        for (Node n = current == null ? null : current.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                found.add(n);
            }
        }
        return found;
    }

    private static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private boolean lenient;

    /** With lenient on, malformed text gives an empty document instead of an exception. */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }
}
