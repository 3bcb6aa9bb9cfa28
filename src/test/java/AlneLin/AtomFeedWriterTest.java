/*
 * Tests AtomFeedWriter by writing rows through it. The first test parses the written feed back
 * with a namespace-aware DOM parser and checks the root name, the entry count, the escaped text
 * and a null marker. The second installs a ServerContext as current, reads the response statuses
 * for an empty feed and for errors, and clears it afterwards.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AtomFeedWriterTest {
    /**
     * Builds an ItemFields from name/value pairs; an odd count throws on pairs[i + 1].
     */
    private static ItemFields item(String... pairs) {
        ItemFields f = new ItemFields();
        for (int i = 0; i < pairs.length; i += 2) {
            f.setValue(pairs[i], pairs[i + 1]);
        }
        return f;
    }

    @Test
    void writesAFeedThatParsesBackWithTheRows() throws Exception {
        EntitySchema schema = new EntitySchema();
        schema.properties.add(new SchemaProperty("name"));
        schema.properties.add(new SchemaProperty("qty"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The schema is stored under "items", the same name given as _opname.
        ServiceRequest req = new ServiceRequest(item("odata:title", "Items", "odata:container", "Shop", "_opname", "items"), out);
        req.state.schemas.put("items", schema);
        AtomFeedWriter writer = new AtomFeedWriter();
        writer.resolveSchema(req);
        writer.writeEntry(req, item("name", "Bolts & <nuts>", "qty", "3"));
        // The second row leaves out qty, which the null marker checked below relies on.
        writer.writeEntry(req, item("name", "Nails"));
        writer.finishFeed(req);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Items", doc.getDocumentElement().getLocalName());
        assertEquals(2, doc.getElementsByTagNameNS(AtomFeedWriter.ATOM_NAMESPACE, "element").getLength());
        NodeList names = doc.getElementsByTagNameNS("*", "name");
        NodeList qty = doc.getElementsByTagNameNS("*", "qty");
        // Parsing unescapes the text, so the & and < of the first name must come back unchanged.
        // Elements are matched by local name in any namespace.
        assertEquals("Bolts & <nuts> 3 Nails", names.item(0).getTextContent() + " " + qty.item(0).getTextContent() + " "
            + names.item(1).getTextContent());
        // The second row's qty is still written, as an element marked null="true".
        assertEquals("true", ((Element) qty.item(1)).getAttributeNS(AtomFeedWriter.METADATA_NAMESPACE, "null"));
    }

    @Test
    void statusesOfEmptyFeedAndError() throws Exception {
        ServerContext server = new ServerContext(".");
        // Cleared in finally, so no other test sees this server.
        ServerContextHolder.setCurrent(server);
        try {
            ServiceRequest req = new ServiceRequest(item("odata:title", "Items"), new ByteArrayOutputStream());
            req.state.stack.push(new EntityState(new EntitySchema()));
            AtomFeedWriter writer = new AtomFeedWriter();
            writer.resolveSchema(req);
            // No row was written, so the status becomes 204.
            writer.finishFeed(req);
            assertEquals(204, server.getResponse().getStatus());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ServiceRequest bad = new ServiceRequest(item(), out);
            // Reset to 200, so the 400 asserted next can only come from writeError.
            server.getResponse().setStatus(200);
            new AtomFeedWriter().writeError(bad, new SearchException("E1", "a < b"));
            assertEquals(400, server.getResponse().getStatus());
            assertEquals("application/xml", bad.getHeaders("_httpheaders").get("Content-Type"));
            // (?s) lets .* span line breaks; the < of the message must appear escaped.
            assertTrue(out.toString("UTF-8").matches("(?s).*<code>E1</code>.*>a &lt; b</message>.*"));

            // a status of 400 or more stays
            new AtomFeedWriter().writeError(bad, new SearchException("E2", "x"));
            // On its own, this empty feed set 204 above; here it must leave the 400 in place.
            writer.finishFeed(req);
            assertEquals(400, server.getResponse().getStatus());
        } finally {
            ServerContextHolder.setCurrent(null);
        }
    }
}
