package AlneLin;

import static AlneLin.StandInSession.run;
import static AlneLin.StandInSession.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine's operations run by a caller's context against the stand-in service. */
class EngineServiceTest {
    /**
     * Started once before all tests and stopped after them.
     */
    static NetsuiteStandIn service;
    /**
     * With 1 as its first argument, its sessions lapse within the 1600 ms that the session test
     * sleeps.
     */
    static NetsuiteStandIn quickExpiry;
    /**
     * A fresh directory for each test, so cached schemas never carry over from another test.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void start() throws Exception {
        service = NetsuiteStandIn.startServer(1800, null);
        quickExpiry = NetsuiteStandIn.startServer(1, null);
    }

    @AfterAll
    static void stop() {
        service.stop();
        quickExpiry.stop();
    }

    /** A caller's root context for the stand-in at url. */
    private RequestContext2 connect(String url, String version) {
        return new RequestContext2(StandInSession.settings(url, "version", version, "netsuitemetadatafolder", folder.toString()));
    }

    /**
     * A context for another version whose cache is a copy of the downloaded one, with the service out of
     * reach: only the cached files can answer (the catalog in memory is per version).
     */
    private RequestContext2 cachedOnly(String version) throws Exception {
        // Needs production_2013_1 to exist already, so a 2013_1 run in the same test must come
        // first.
        Path cached = Files.createDirectories(folder.resolve("production_" + version));
        try (Stream<Path> files = Files.list(folder.resolve("production_2013_1"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, cached.resolve(f.getFileName()));
            }
        }
        // Port 1 on localhost is expected to refuse connections, leaving the copied files as the
        // only source.
        return connect("https://localhost:1/services/NetSuitePort_" + version, version);
    }

    @Test
    void describeNativeListsDownloadsTheSchemasThenReadsTheCache() throws Exception {
        // pushtableonly lists tables without their elements; child tables are named after their
        // parent and the list.
        List<ItemFields> rows = run(connect(service.getUrl(), "2013_1"), new AdvancedSearchRequest(), "pushtableonly", "true");
        List<String> tables = values(rows, "tablename");
        assertTrue(tables.containsAll(List.of("Customer", "Customer_addressbookList", "SalesOrder", "SalesOrder_itemList", "InventoryItem")));
        assertEquals("CustomerSearchAdvanced", rows.get(tables.indexOf("Customer")).getValue("searchname"));
        // Each table reports the schema file it was read from in the downloaded set.
        assertEquals("lists_v2013_1_0_relationships.xsd", rows.get(tables.indexOf("Customer")).getValue("schemafile"));

        RequestContext2 cached = cachedOnly("2099_1");
        rows = run(cached, new AdvancedSearchRequest(), "tablename", "Customer");
        assertEquals(List.of("Customer"), values(rows, "tablename"));
        ItemFields customer = rows.get(0);
        List<String> elements = new ArrayList<String>();
        // Elements are multi-valued fields; each is a comma-joined path from the table down to the
        // leaf.
        for (int i = 0; i < customer.count("element"); i++) {
            elements.add(customer.getValueAt("element", i));
        }
        assertTrue(elements.contains("addressbookList,addressbook,city"));
        // elementonlist runs parallel to element, so the same index gives the flag for that path.
        assertEquals("true", customer.getValueAt("elementonlist", elements.indexOf("addressbookList,addressbook,city")));

        // A repeating field is on a list; the single field after it is not.
        Files.writeString(folder.resolve("production_2099_1").resolve("probe.xsd"), "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:platformCore=\"urn:core_2013_1.platform.webservices.netsuite.com\" targetNamespace=\"urn:probe\"><xsd:complexType name=\"Probe\">"
            + "<xsd:complexContent><xsd:extension base=\"platformCore:Record\"><xsd:sequence><xsd:element name=\"tag\" type=\"xsd:string\""
            + " maxOccurs=\"unbounded\"/><xsd:element name=\"title\" type=\"xsd:string\"/></xsd:sequence></xsd:extension></xsd:complexContent>"
            + "</xsd:complexType></xsd:schema>");
        // A schema file dropped into the cache folder is picked up with no other change.
        ItemFields probe = run(cached, new AdvancedSearchRequest(), "tablename", "Probe").get(0);
        assertEquals(List.of("tag", "title"), List.of(probe.getValueAt("element", 0), probe.getValueAt("element", 1)));
        assertEquals(List.of("true", "false"), List.of(probe.getValueAt("elementonlist", 0), probe.getValueAt("elementonlist", 1)));
    }

    @Test
    void listSimpleTypeValuesGivesTheEnumeration() throws Exception {
        List<String> values = List.of("budgetCategory", "currency", "state", "taxAcct");
        // The type name matches case-insensitively: lower case against the service and mixed case
        // from the cache give the same values.
        assertEquals(values, values(run(connect(service.getUrl(), "2013_1"), new NetsuiteNativeLists(), "type", "getallrecordtype"), "value"));
        RequestContext2 cached = cachedOnly("2098_1");
        assertEquals(values, values(run(cached, new NetsuiteNativeLists(), "type", "GetAllRecordType"), "value"));
        // A complex type has no values, and the folder is required.
        assertEquals(0, run(cached, new NetsuiteNativeLists(), "type", "Customer").size());
        // A context with empty settings has no metadata folder, so the call fails before any
        // request.
        assertThrows(InvalidCriteriaException.class,
            () -> new RequestContext2(new ItemFields()).execute(new NetsuiteNativeLists(), null, null));
    }

    @Test
    void getListReturnsTheStoredRecordsById() throws Exception {
        RequestContext2 ctx = connect(service.getUrl(), "2013_1");
        // The parameters are three parallel multi-valued lists, one entry per reference; id 999
        // has no record and is left out instead of failing the call.
        List<ItemFields> rows = run(ctx, new GetListOperation(), "type#", "customer", "type#", "customer", "type#", "customer",
            "basereftype#", "RecordRef", "basereftype#", "RecordRef", "basereftype#", "RecordRef",
            "internalid#", "2", "internalid#", "999", "internalid#", "1");
        // Rows come back in the order requested, 2 before 1.
        assertEquals(List.of("2", "1"), values(rows, "record_internalid"));
        assertEquals(List.of("C002", "C001"), values(rows, "entityid"));
        assertEquals("Springfield", rows.get(1).getValue("addressbooklist_addressbook_city"));

        // Two types against one base reference type leaves the lists unequal in length, which is
        // refused.
        assertThrows(InvalidCriteriaException.class, () -> run(ctx, new GetListOperation(), "type#", "customer", "type#", "customer",
            "basereftype#", "RecordRef", "internalid#", "1", "internalid#", "2"));
    }

    @Test
    void sessionsArePooledAndEndByLogoutOrExpiry() throws Exception {
        RequestContext2 ctx = connect(quickExpiry.getUrl(), "2013_1");
        // applyConnection fills params with connection settings from ctx, which acquire then uses.
        ItemFields params = ctx.createItemFields();
        ConnectionUtil.applyConnection(ctx, params);
        SessionManager sessions = new SessionManager();
        String cookie = sessions.acquire(ctx, params);
        assertTrue(cookie.startsWith("JSESSIONID="));
        // A released cookie goes back to the pool, so the next acquire returns it.
        sessions.release(cookie);
        assertEquals(cookie, sessions.acquire(ctx, params));

        // Logout ends the session on the service side, and the cookie is released again
        // afterwards.
        run(ctx, new LogoutRequest(), "cookies", cookie);
        sessions.release(cookie);
        assertTimedOut(ctx, cookie);

        // After the logout, the pool hands out a different session.
        String fresh = sessions.acquire(ctx, params);
        assertNotEquals(cookie, fresh);
        assertEquals(1, run(ctx, new GetListOperation(), "cookies", fresh, "type#", "customer", "basereftype#", "RecordRef", "internalid#", "3").size());
        // Sleeping 1600 ms outlasts the quick-expiry service's session lifetime, so the fresh
        // session lapses without a logout.
        Thread.sleep(1600);
        assertTimedOut(ctx, fresh);

        // A login failure carries the service's fault code on the exception.
        SearchException bad = assertThrows(SearchException.class, () -> run(ctx, new LoginRequest(), "password", "wrong"));
        assertEquals("INVALID_LOGIN_CREDENTIALS", bad.getCode());
    }

    /**
     * A logged-out session and an expired one both surface as SESSION_TIMED_OUT on the next
     * request.
     */
    private void assertTimedOut(RequestContext2 ctx, String cookie) {
        SearchException e = assertThrows(SearchException.class,
            () -> run(ctx, new GetListOperation(), "cookies", cookie, "type#", "customer", "basereftype#", "RecordRef", "internalid#", "1"));
        assertTrue(e.getMessage().startsWith("Error Code: SESSION_TIMED_OUT"), e.getMessage());
    }
}
