package AlneLin;

import java.util.Hashtable;
import javax.xml.XMLConstants;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The types of the loaded XSD files, one table per version shared by every instance, keyed
 * "prefix:name" with the prefix each schema declares for its own target namespace. Named complex
 * types become MetadataComposite, named simple types with enumerations MetadataSimple; base types
 * are linked later by the readers.
 */
public class MetadataCatalog {
    /** Held while the tables are written, and by readers while they take an enumeration of keys. */
    public static Object lock = new Object();
    private static final Hashtable<String, Hashtable> catalogs = new Hashtable<String, Hashtable>();
    private final Hashtable types;

    public MetadataCatalog(RequestContext2 ctx, String version) {
        String key = version == null ? "" : version;
        synchronized (lock) {
            Hashtable found = catalogs.get(key);
            if (found == null) {
                found = new Hashtable();
                catalogs.put(key, found);
            }
            types = found;
        }
    }

    public Hashtable getTypes() {
        return types;
    }

    /** Loads the named top-level types of one XSD text; source is its URL or file path. */
    public void load(String xsdText, String source) throws SearchException {
        Element schema;
        try {
            schema = XmlRecordParser.parseXml(xsdText, true).getDocumentElement();
        } catch (Exception e) {
            throw new SearchException("500", "Unable to read the schema " + source + ": " + StringUtils.getMessage(e));
        }
        String targetNamespace = schema.getAttribute("targetNamespace");
        String prefix = "";
        NamedNodeMap attrs = schema.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && a.getNodeValue().equals(targetNamespace)
                    && a.getLocalName() != null && !a.getLocalName().equals(XMLConstants.XMLNS_ATTRIBUTE)) {
                prefix = a.getLocalName();
            }
        }
        String schemaFile = source.replace('\\', '/');
        if (schemaFile.indexOf("://") > 0 && schemaFile.indexOf("/xsd/") > 0) {
            schemaFile = schemaFile.substring(schemaFile.indexOf("/xsd/") + 5).replace("/", "_");
        } else {
            schemaFile = schemaFile.substring(schemaFile.lastIndexOf('/') + 1);
        }
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || ((Element) n).getAttribute("name").equals("")) {
                continue;
            }
            Element el = (Element) n;
            MetadataNode type = null;
            if (el.getLocalName().equals("complexType")) {
                MetadataComposite composite = new MetadataComposite();
                composite.schemaFile = schemaFile;
                readComplex(el, composite, prefix, targetNamespace);
                type = composite;
            } else if (el.getLocalName().equals("simpleType")) {
                type = readSimple(el);
            }
            if (type != null) {
                type.name = el.getAttribute("name");
                type.prefix = prefix;
                type.namespaceUri = targetNamespace;
                synchronized (lock) {
                    types.put(prefix + ":" + type.name, type);
                }
            }
        }
    }

    /** A simple type with enumeration values, or null when it has none. */
    private MetadataSimple readSimple(Element el) {
        MetadataSimple simple = new MetadataSimple();
        Element restriction = child(el, "restriction");
        if (restriction == null) {
            return null;
        }
        setReference(simple, restriction, "base");
        for (Node n = restriction.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().equals("enumeration")) {
                simple.values.add(((Element) n).getAttribute("value"));
            }
        }
        return simple.values.isEmpty() ? null : simple;
    }

    /** Reads the base, attributes and elements of a complex type (or of an extension inside it). */
    private void readComplex(Element el, MetadataComposite composite, String prefix, String namespace) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            String kind = c.getLocalName();
            if (kind.equals("complexContent") || kind.equals("simpleContent")) {
                readComplex(c, composite, prefix, namespace);
            } else if (kind.equals("extension") || kind.equals("restriction")) {
                setReference(composite, c, "base");
                readComplex(c, composite, prefix, namespace);
            } else if (kind.equals("sequence") || kind.equals("choice") || kind.equals("all")) {
                readComplex(c, composite, prefix, namespace);
            } else if (kind.equals("element") || kind.equals("attribute")) {
                MetadataNode field = readField(c, prefix, namespace);
                (kind.equals("element") ? composite.children : composite.attributes).add(field);
            }
        }
    }

    /** One element or attribute of a complex type; an inline type makes it a composite or simple node. */
    private MetadataNode readField(Element el, String prefix, String namespace) {
        MetadataNode field = null;
        Element inlineComplex = child(el, "complexType");
        Element inlineSimple = child(el, "simpleType");
        if (inlineComplex != null) {
            MetadataComposite composite = new MetadataComposite();
            readComplex(inlineComplex, composite, prefix, namespace);
            field = composite;
        } else if (inlineSimple != null) {
            field = readSimple(inlineSimple);
        }
        if (field == null) {
            field = new MetadataNode();
        }
        field.name = el.getAttribute("name");
        field.prefix = prefix;
        field.namespaceUri = namespace;
        field.minOccurs = el.getAttribute("minOccurs");
        field.maxOccurs = el.getAttribute("maxOccurs");
        String type = el.getAttribute("type");
        int colon = type.indexOf(':');
        field.typePrefix = colon < 0 ? "" : type.substring(0, colon);
        field.typeName = type.substring(colon + 1);
        if (inlineComplex == null) {
            setReference(field, el, "type");
        }
        return field;
    }

    /** Sets the base type reference from a QName attribute, leaving it empty for XML Schema types. */
    private void setReference(MetadataNode node, Element el, String attribute) {
        String qname = el.getAttribute(attribute);
        if (qname.equals("")) {
            return;
        }
        int colon = qname.indexOf(':');
        String p = colon < 0 ? "" : qname.substring(0, colon);
        String uri = el.lookupNamespaceURI(p.equals("") ? null : p);
        if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(uri)) {
            return;
        }
        node.baseTypePrefix = p;
        node.baseTypeName = qname.substring(colon + 1);
    }

    private static Element child(Element el, String localName) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().equals(localName)) {
                return (Element) n;
            }
        }
        return null;
    }
}
