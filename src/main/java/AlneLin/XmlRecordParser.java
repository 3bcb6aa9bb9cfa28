package AlneLin;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the elements of an XML answer by absolute path ("/envelope/body/getlistresponse/...": local
 * names, any case, prefixes ignored). Collect mode keeps one RequestContext per match with the
 * element's attributes. Push mode makes one row per match: "netsuite:" names in lower case, the
 * match's attributes as "match_attr", a descendant's text under the local names below the match
 * joined with "_", its attributes as "path_attr". Values of repeated elements are multi-valued, each
 * at the occurrence of its nearest repeated ancestor; an aggregate is kept whole as XML text.
 */
public class XmlRecordParser {
    private final RequestContext2 context;
    private final Vector results = new Vector();
    private Vector aggregateNames = new Vector();
    private boolean prettyPrint;

    public XmlRecordParser(RequestContext2 ctx) {
        this.context = ctx;
    }

    /** The RequestContext of each match of collect mode. */
    public Vector getResults() {
        return results;
    }

    /** Indents aggregates stored as XML text. */
    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    /** The path names (below the match, joined with "_") kept whole as XML text. */
    public void setAggregateNames(Vector names) {
        this.aggregateNames = names == null ? new Vector() : names;
    }

    /** Push mode with the names of setAggregateNames. */
    public void parse(String xml, Vector paths) throws SearchException {
        parse(xml, paths, aggregateNames, true);
    }

    public void parse(String xml, Vector paths, Vector aggregates, boolean push) throws SearchException {
        Element root;
        try {
            root = parseXml(xml, true).getDocumentElement();
        } catch (Exception e) {
            throw new SearchException("500", "Unable to parse the XML answer: " + StringUtils.getMessage(e));
        }
        Set<String> wanted = new HashSet<String>();
        for (int i = 0; i < paths.size(); i++) {
            wanted.add(((String) paths.elementAt(i)).toLowerCase());
        }
        Set<String> aggregateSet = new HashSet<String>();
        for (int i = 0; aggregates != null && i < aggregates.size(); i++) {
            aggregateSet.add(((String) aggregates.elementAt(i)).toLowerCase());
        }
        find(root, "/" + local(root), wanted, aggregateSet, push);
    }

    private void find(Element el, String path, Set<String> wanted, Set<String> aggregates, boolean push) throws SearchException {
        if (wanted.contains(path)) {
            if (push) {
                pushRow(el, aggregates);
            } else {
                RequestContext match = new RequestContext();
                NamedNodeMap attrs = el.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attrs.item(i).getNamespaceURI())) {
                        match.attributes.put(name(attrs.item(i)), attrs.item(i).getNodeValue());
                    }
                }
                results.add(match);
            }
            return;
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                find((Element) n, path + "/" + local(n), wanted, aggregates, push);
            }
        }
    }

    private void pushRow(Element match, Set<String> aggregates) throws SearchException {
        ItemFields row = context.getOutputItem();
        String name = local(match);
        Map<Element, Integer> occurrence = new HashMap<Element, Integer>();
        Set<String> repeated = new HashSet<String>();
        number(match, "", occurrence, new HashMap<String, Integer>(), repeated);
        setAttributes(row, match, name, 0);
        boolean leaf = true;
        for (Node n = match.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                flatten(row, (Element) n, local(n), 0, occurrence, repeated, aggregates);
            }
        }
        if (leaf && match.getTextContent().trim().length() > 0) {
            row.setValueAt("netsuite:" + name, match.getTextContent(), 0);
        }
        context.pushOutput();
    }

    /**
     * Numbers the elements below parent per path in document order, and notes the paths that
     * occur more than once under one parent.
     */
    private void number(Element parent, String path, Map<Element, Integer> occurrence, Map<String, Integer> counters, Set<String> repeated) {
        Set<String> seen = new HashSet<String>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String p = path.length() == 0 ? local(n) : path + "_" + local(n);
                if (!seen.add(p)) {
                    repeated.add(p);
                }
                Integer count = counters.get(p);
                occurrence.put((Element) n, count == null ? 0 : count);
                counters.put(p, count == null ? 1 : count + 1);
                number((Element) n, p, occurrence, counters, repeated);
            }
        }
    }

    private void flatten(ItemFields row, Element el, String path, int index, Map<Element, Integer> occurrence, Set<String> repeated,
            Set<String> aggregates) throws SearchException {
        int i = repeated.contains(path) ? occurrence.get(el) : index;
        if (aggregates.contains(path)) {
            row.setValueAt("netsuite:" + path, serialize(el), i);
            return;
        }
        boolean leaf = true;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                flatten(row, (Element) n, path + "_" + local(n), i, occurrence, repeated, aggregates);
            }
        }
        boolean hasAttributes = setAttributes(row, el, path, i);
        if (leaf && (!hasAttributes || el.getTextContent().length() > 0)) {
            row.setValueAt("netsuite:" + path, el.getTextContent(), i);
        }
    }

    /** Sets "path_attr" for each attribute other than xmlns and xsi:*; tells whether any was set. */
    private boolean setAttributes(ItemFields row, Element el, String path, int index) {
        boolean any = false;
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String ns = a.getNamespaceURI();
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ns) || XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(ns)) {
                continue;
            }
            row.setValueAt("netsuite:" + path + "_" + name(a).toLowerCase(), a.getNodeValue(), index);
            any = true;
        }
        return any;
    }

    private String serialize(Element el) throws SearchException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, prettyPrint ? "yes" : "no");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(el), new StreamResult(out));
            return out.toString().trim();
        } catch (Exception e) {
            throw new SearchException("500", "Unable to write the element " + el.getNodeName() + ": " + StringUtils.getMessage(e));
        }
    }

    /** Parses XML text; errors are thrown, never printed. */
    static Document parseXml(String xml, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private static String local(Node n) {
        return name(n).toLowerCase();
    }

    private static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
