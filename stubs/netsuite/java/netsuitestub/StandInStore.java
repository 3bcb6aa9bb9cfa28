// Stand-in for NetSuite's SOAP web service, for tests and the example: its in-memory store.
package netsuitestub;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for NetSuite's SOAP web service: the record store, users, saved searches and deletion
 * log. Records are DOM elements without prefixes (attribute "type" holds the record type); writes
 * and search criteria work on them.
 */
class StandInStore {
    /** Record type (its XSD type with a lower-case first letter) and the prefix of its namespace. */
    static final String[][] TYPES = { { "customer", "listRel" }, { "salesOrder", "tranSales" }, { "inventoryItem", "listAcct" },
        { "currency", "listAcct" }, { "customRecord", "setupCustom" }, { "customRecordType", "setupCustom" },
        { "entityCustomField", "setupCustom" }, { "transactionBodyCustomField", "setupCustom" }, { "itemCustomField", "setupCustom" } };
    /** Reference fields checked on every write, and the record type they point at. */
    static final String[][] REFS = { { "entity", "customer" }, { "item", "inventoryItem" }, { "currency", "currency" },
        { "recType", "customRecordType" } };

    final Document doc;
    final List<Element> records = new ArrayList<>(), users = new ArrayList<>(), savedSearches = new ArrayList<>();
    /** Deleted records: type, internalId, name, deletedDate, the scriptId of a custom record's type. */
    final List<String[]> deleted = new ArrayList<>();

    StandInStore() throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /** A failure answered as a SOAP fault or as a status with isSuccess="false". */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Parses without namespaces, so prefixes stay part of the names (ln strips them). */
    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
            .getDocumentElement();
    }

    static String ln(Node n) {
        String s = n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    static List<Element> kids(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (name == null || ln(c).equalsIgnoreCase(name)))
                l.add((Element) c);
        return l;
    }

    static Element kid(Element e, String name) {
        List<Element> l = kids(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    /** An attribute by local name; xmlns and xsi attributes are not attributes here. */
    static String attr(Element e, String name) {
        NamedNodeMap a = e == null ? null : e.getAttributes();
        for (int i = 0; a != null && i < a.getLength(); i++) {
            String n = a.item(i).getNodeName();
            if (!n.startsWith("xmlns") && !n.startsWith("xsi:") && ln(a.item(i)).equalsIgnoreCase(name))
                return a.item(i).getNodeValue();
        }
        return "";
    }

    /** The local part of xsi:type. */
    static String xsi(Element e) {
        String v = e == null ? "" : e.getAttribute("xsi:type");
        return v.substring(v.indexOf(':') + 1);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String status(String code, String message) {
        return code == null ? "<platformCore:status isSuccess=\"true\"/>"
            : "<platformCore:status isSuccess=\"false\"><platformCore:statusDetail type=\"ERROR\"><platformCore:code>" + code
                + "</platformCore:code><platformCore:message>" + esc(message)
                + "</platformCore:message></platformCore:statusDetail></platformCore:status>";
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String[] type(String type) {
        for (String[] t : TYPES)
            if (t[0].equalsIgnoreCase(type))
                return t;
        return null;
    }

    /** Adds the users, records and saved searches of a seed document. */
    void load(String xml) throws Exception {
        for (Element e : kids(parse(xml), null))
            (ln(e).equals("user") ? users : ln(e).equals("savedSearch") ? savedSearches : records).add(clean(e));
        for (Element r : records)
            resolveCustom(r);
    }

    /** A copy in the store's form: local names, xsi:type kept only on custom fields. */
    Element clean(Element src) {
        Element e = doc.createElement(ln(src));
        NamedNodeMap a = src.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            String n = a.item(i).getNodeName();
            if (n.equals("xsi:type") && ln(src).equals("customField"))
                e.setAttribute("xsiType", xsi(src));
            else if (!n.startsWith("xmlns") && !n.startsWith("xsi:"))
                e.setAttribute(ln(a.item(i)), a.item(i).getNodeValue());
        }
        List<Element> k = kids(src, null);
        for (Element c : k)
            e.appendChild(clean(c));
        if (k.isEmpty() && !text(src).isEmpty())
            e.setTextContent(text(src));
        return e;
    }

    Element find(String type, String id, String ext, String scriptId) {
        for (Element r : records)
            if (attr(r, "type").equalsIgnoreCase(type) && (!id.isEmpty() ? attr(r, "internalId").equals(id)
                : !ext.isEmpty() ? attr(r, "externalId").equals(ext)
                    : !scriptId.isEmpty() && text(kid(r, "scriptId")).equalsIgnoreCase(scriptId)))
                return r;
        return null;
    }

    static String nameOf(Element r) {
        for (String f : new String[] { "entityId", "companyName", "tranId", "itemId", "name", "recordName", "label" })
            if (!text(kid(r, f)).isEmpty())
                return text(kid(r, f));
        return "";
    }

    /** The record as XML under the given tag; bodyOnly leaves out the sublists. */
    String recordXml(Element r, String tag, boolean bodyOnly) {
        String t = attr(r, "type"), p = type(t)[1];
        StringBuilder b = new StringBuilder("<" + tag + " xsi:type=\"" + p + ":" + Character.toUpperCase(t.charAt(0)) + t.substring(1) + "\"");
        for (String a : new String[] { "internalId", "externalId" })
            if (!attr(r, a).isEmpty())
                b.append(" " + a + "=\"" + esc(attr(r, a)) + "\"");
        b.append(">");
        for (Element c : kids(r, null))
            if (!bodyOnly || !ln(c).endsWith("List") || ln(c).equals("customFieldList"))
                write(b, c, p, t.equals("customRecordType"));
        return b.append("</" + tag + ">").toString();
    }

    /** Custom fields and the names inside references are written in the core namespace. */
    private void write(StringBuilder b, Element e, String p, boolean keep) {
        String n = p + ":" + e.getNodeName();
        b.append("<" + n);
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++)
            b.append(a.item(i).getNodeName().equals("xsiType") ? " xsi:type=\"platformCore:" + a.item(i).getNodeValue() + "\""
                : " " + a.item(i).getNodeName() + "=\"" + esc(a.item(i).getNodeValue()) + "\"");
        b.append(">");
        boolean ref = !attr(e, "internalId").isEmpty() || !attr(e, "externalId").isEmpty();
        List<Element> k = kids(e, null);
        for (Element c : k)
            write(b, c, ln(e).equals("customFieldList") && !keep || ref && ln(c).equals("name") ? "platformCore" : p, keep);
        if (k.isEmpty())
            b.append(esc(e.getTextContent()));
        b.append("</" + n + ">");
    }

    // ---- writes ----

    /** One writeResponse for an add, update, upsert or delete of one record or baseRef. */
    String write(String kind, Element in) {
        try {
            Element r = kind.equals("delete") ? delete(in) : kind.equals("add") ? add(in) : kind.equals("update") ? update(in)
                : upsert(in);
            String t = attr(r, "type"), ids = " internalId=\"" + attr(r, "internalId") + "\""
                + (attr(r, "externalId").isEmpty() ? "" : " externalId=\"" + esc(attr(r, "externalId")) + "\"");
            return "<platformCore:writeResponse>" + status(null, null) + "<platformCore:baseRef" + ids
                + (t.equals("customRecord") ? " typeId=\"" + attr(kid(r, "recType"), "internalId")
                    + "\" xsi:type=\"platformCore:CustomRecordRef\"/>" : " type=\"" + t + "\" xsi:type=\"platformCore:RecordRef\"/>")
                + "</platformCore:writeResponse>";
        } catch (Fault f) {
            return "<platformCore:writeResponse>" + status(f.code, f.getMessage()) + "</platformCore:writeResponse>";
        }
    }

    private Element toRecord(Element in) throws Fault {
        String x = xsi(in), type = x.isEmpty() ? "" : Character.toLowerCase(x.charAt(0)) + x.substring(1);
        // Only the nine record types in TYPES are known to this stub, and any other xsi:type is
        // rejected with INVALID_RCRD_TYPE. NetSuite's web service also accepts many other standard
        // record types, such as vendor, employee and invoice.
        if (type(type) == null)
            throw new Fault("INVALID_RCRD_TYPE", "The record type " + x + " is not supported.");
        Element r = clean(in);
        r.setAttribute("type", type(type)[0]);
        resolveCustom(r);
        return r;
    }

    private Element add(Element in) throws Fault {
        Element r = toRecord(in);
        String type = attr(r, "type"), ext = attr(r, "externalId"), missing = null;
        if (!ext.isEmpty() && find(type, "", ext, "") != null)
            throw new Fault("DUP_ENTITY", "A " + type + " with the external id " + ext + " already exists.");
        // This stub checks a single required field for each of three record types, and a customer
        // passes if nameOf finds any name-like field. NetSuite enforces more mandatory fields,
        // including those an account's forms and customizations make required.
        if (type.equals("customer") && nameOf(r).isEmpty())
            missing = "companyName";
        else if (type.equals("salesOrder") && kid(r, "entity") == null)
            missing = "entity";
        else if (type.equals("salesOrder") && kid(kid(r, "itemList"), "item") == null)
            missing = "itemList";
        else if (type.equals("inventoryItem") && text(kid(r, "itemId")).isEmpty())
            missing = "itemId";
        if (missing != null)
            throw new Fault("USER_ERROR", "Please enter value(s) for: " + missing);
        checkRefs(r);
        int max = 0; // internal ids are never used again, not even those of deleted records
        for (Element o : records)
            if (attr(o, "type").equals(type))
                max = Math.max(max, Integer.parseInt(attr(o, "internalId")));
        for (String[] d : deleted)
            if (d[0].equals(type))
                max = Math.max(max, Integer.parseInt(d[1]));
        r.setAttribute("internalId", "" + (max + 1));
        stamp(r);
        records.add(r);
        return r;
    }

    private Element update(Element in) throws Fault {
        Element n = toRecord(in), r = find(attr(n, "type"), attr(n, "internalId"), attr(n, "externalId"), "");
        if (r == null)
            throw new Fault("RCRD_DSNT_EXIST", "That record does not exist.");
        checkRefs(n);
        for (Element c : kids(n, null)) {
            Element old = kid(r, ln(c));
            if (ln(c).equals("customFieldList") && old != null)
                for (Element f : kids(c, null)) {
                    Element o = customField(old, attr(f, "internalId"), attr(f, "scriptId"));
                    if (o != null)
                        old.replaceChild(f, o);
                    else
                        old.appendChild(f);
                }
            else if (old != null)
                r.replaceChild(c, old);
            else
                r.appendChild(c);
        }
        stamp(r);
        return r;
    }

    private Element upsert(Element in) throws Fault {
        Element n = toRecord(in);
        if (attr(n, "externalId").isEmpty())
            throw new Fault("USER_ERROR", "An upsert needs the record's externalId.");
        return find(attr(n, "type"), "", attr(n, "externalId"), "") != null ? update(in) : add(in);
    }

    private Element delete(Element ref) throws Fault {
        boolean custom = xsi(ref).equals("CustomRecordRef");
        Element r = find(custom ? "customRecord" : attr(ref, "type"), attr(ref, "internalId"), attr(ref, "externalId"), "");
        if (r == null || custom && !attr(kid(r, "recType"), "internalId").equals(attr(ref, "typeId")))
            throw new Fault("RCRD_DSNT_EXIST", "That record does not exist.");
        records.remove(r);
        Element recType = custom ? find("customRecordType", attr(ref, "typeId"), "", "") : null;
        deleted.add(new String[] { attr(r, "type"), attr(r, "internalId"), nameOf(r), now(), recType == null ? "" : text(kid(recType, "scriptId")) });
        return r;
    }

    private void checkRefs(Element r) throws Fault {
        NodeList all = r.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            for (String[] f : REFS)
                if (ln(e).equals(f[0]) && (!attr(e, "internalId").isEmpty() || !attr(e, "externalId").isEmpty())
                    && find(f[1], attr(e, "internalId"), attr(e, "externalId"), "") == null)
                    throw new Fault("INVALID_KEY_OR_REF", "Invalid " + f[0] + " reference key "
                        + (attr(e, "internalId").isEmpty() ? attr(e, "externalId") : attr(e, "internalId")) + ".");
        }
    }

    private void stamp(Element r) {
        String t = attr(r, "type"), f = t.equals("customRecord") ? "lastModified"
            : t.matches("customer|salesOrder|inventoryItem") ? "lastModifiedDate" : null;
        if (f != null) {
            Element e = kid(r, f);
            if (e == null)
                e = (Element) r.appendChild(doc.createElement(f));
            e.setTextContent(now());
        }
    }

    // ---- custom fields ----

    /** internalId and scriptId of a custom field named by either, from the customization records. */
    String[] customIds(String id) {
        for (Element r : records) {
            if (attr(r, "type").endsWith("CustomField")
                && (attr(r, "internalId").equalsIgnoreCase(id) || text(kid(r, "scriptId")).equalsIgnoreCase(id)))
                return new String[] { attr(r, "internalId"), text(kid(r, "scriptId")) };
            if (attr(r, "type").equals("customRecordType"))
                for (Element f : kids(kid(r, "customFieldList"), "customField"))
                    if (attr(f, "internalId").equalsIgnoreCase(id) || attr(f, "scriptId").equalsIgnoreCase(id))
                        return new String[] { attr(f, "internalId"), attr(f, "scriptId") };
        }
        return null;
    }

    private void resolveCustom(Element r) {
        if (!attr(r, "type").equals("customRecordType"))
            for (Element f : kids(kid(r, "customFieldList"), "customField")) {
                String[] ids = customIds(attr(f, "internalId").isEmpty() ? attr(f, "scriptId") : attr(f, "internalId"));
                if (ids != null) {
                    f.setAttribute("internalId", ids[0]);
                    f.setAttribute("scriptId", ids[1]);
                }
            }
    }

    Element customField(Element list, String id, String scriptId) {
        String[] ids = customIds(id.isEmpty() ? scriptId : id);
        for (Element f : kids(list, "customField"))
            for (String s : ids == null ? new String[] { id, scriptId } : ids)
                if (!s.isEmpty() && (attr(f, "internalId").equalsIgnoreCase(s) || attr(f, "scriptId").equalsIgnoreCase(s)))
                    return f;
        return null;
    }

    // ---- search criteria ----

    /** True when the record meets every criterion of a search's basic element (null: no criteria). */
    boolean matches(Element r, Element basic) throws Fault {
        for (Element c : kids(basic, null)) {
            String n = ln(c);
            if (n.equalsIgnoreCase("customFieldList")) {
                for (Element f : kids(c, null)) {
                    Element v = customField(kid(r, "customFieldList"), attr(f, "internalId"), attr(f, "scriptId"));
                    if (!test(values(v, "value"), f))
                        return false;
                }
            } else if (!test(values(r, n), c) && !(kids(r, n).isEmpty() && n.matches("subType|costingMethod")))
                return false;
        }
        return true;
    }

    /** The values of a field: {text, internalId, externalId, name} each. */
    List<String[]> values(Element r, String n) {
        List<String[]> v = new ArrayList<>();
        if (n.matches("(?i)internalId|externalId")) {
            if (!attr(r, n).isEmpty())
                v.add(new String[] { attr(r, n), attr(r, n), attr(r, n), "" });
        } else if (n.equals("type"))
            v.add(new String[] { "_" + attr(r, "type"), "", "", "" });
        else if (n.equals("memorized") && kid(r, n) == null)
            v.add(new String[] { "false", "", "", "" });
        else
            for (Element e : kids(r, n)) {
                List<Element> refs = new ArrayList<>();
                for (Element c : kids(e, null))
                    if (!attr(c, "internalId").isEmpty())
                        refs.add(c);
                if (!attr(e, "internalId").isEmpty() || !attr(e, "externalId").isEmpty())
                    refs.add(e);
                for (Element x : refs) {
                    String name = text(kid(x, "name"));
                    v.add(new String[] { name.isEmpty() ? attr(x, "internalId") : name, attr(x, "internalId"), attr(x, "externalId"), name });
                }
                if (refs.isEmpty())
                    v.add(new String[] { text(e), "", "", "" });
            }
        return v;
    }

    /** Evaluates one criterion (operator, searchValue, searchValue2) on the values of a field. */
    static boolean test(List<String[]> v, Element c) throws Fault {
        String op = attr(c, "operator"), a = text(kid(c, "searchValue")), b = text(kid(c, "searchValue2"));
        String x = v.isEmpty() ? "" : v.get(0)[0], lx = x.toLowerCase(), la = a.toLowerCase();
        boolean any = false;
        switch (op) {
            case "": // a reference (recType) or a boolean
                return attr(c, "internalId").isEmpty() ? Boolean.parseBoolean(a) == Boolean.parseBoolean(x)
                    : v.stream().anyMatch(s -> s[1].equals(attr(c, "internalId")));
            case "empty": return x.isEmpty();
            case "notEmpty": return !x.isEmpty();
            case "is": return lx.equals(la);
            case "isNot": return !lx.equals(la);
            case "contains": return lx.contains(la);
            case "doesNotContain": return !lx.contains(la);
            case "startsWith": return lx.startsWith(la);
            case "doesNotStartWith": return !lx.startsWith(la);
            case "anyOf":
            case "noneOf":
                for (String[] s : v)
                    for (Element e : kids(c, "searchValue"))
                        any |= hit(s, e);
                return any == op.equals("anyOf");
            default:
        }
        boolean date = op.matches("on|notOn|after|onOrAfter|before|onOrBefore|within");
        if (x.isEmpty())
            return false;
        try {
            double k = key(x, date), ka = key(a, date), kb = b.isEmpty() ? ka : key(b, date);
            switch (op) {
                case "equalTo": return k == ka;
                case "notEqualTo": return k != ka;
                case "greaterThan": case "after": return k > ka;
                case "greaterThanOrEqualTo": case "onOrAfter": return k >= ka;
                case "lessThan": case "before": return k < ka;
                case "lessThanOrEqualTo": case "onOrBefore": return k <= ka;
                case "between": case "within": return k >= ka && k <= kb;
                case "on": case "notOn": // the same day in UTC
                    return instant(x).toString().substring(0, 10).equals(instant(a).toString().substring(0, 10)) == op.equals("on");
                default:
            }
        } catch (RuntimeException e) {
            throw new Fault("INVALID_SRCH_CRITERIA", "The value " + a + " cannot be compared with " + x + " for " + ln(c) + ".");
        }
        throw new Fault("INVALID_SRCH_OPERATOR", "The operator " + op + " is not supported on " + ln(c) + ".");
    }

    private static boolean hit(String[] s, Element e) {
        Element n = kid(e, "name") != null ? kid(e, "name") : kid(e, "value");
        if (!attr(e, "internalId").isEmpty())
            return attr(e, "internalId").equalsIgnoreCase(s[1]);
        if (!attr(e, "externalId").isEmpty())
            return attr(e, "externalId").equalsIgnoreCase(s[2]);
        if (n != null)
            return text(n).equalsIgnoreCase(s[3]);
        String t = text(e).replaceFirst("^_", "");
        return t.equalsIgnoreCase(s[0].replaceFirst("^_", "")) || t.equalsIgnoreCase(s[1]);
    }

    private static double key(String s, boolean date) {
        return date ? instant(s).toEpochMilli() : Double.parseDouble(s);
    }

    static Instant instant(String s) {
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        }
    }
}
