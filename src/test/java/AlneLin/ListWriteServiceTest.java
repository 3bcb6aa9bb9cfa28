package AlneLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The list write and async job operations run by a caller's context against the stand-in service. */
class ListWriteServiceTest {
    /**
     * Namespace declaration added to each customer record element so that the listRel: prefix on
     * its fields resolves.
     */
    static final String REL = " xmlns:listRel=\"urn:relationships_2013_1.lists.webservices.netsuite.com\"";
    /**
     * Namespace declaration for the tranSales: prefix used by the sales order in the bad-reference
     * test.
     */
    static final String SALES = " xmlns:tranSales=\"urn:sales_2013_1.transactions.webservices.netsuite.com\"";
    /**
     * Shared by every test; set once in start and read by run on each call.
     */
    static NetsuiteStandIn service;
    static RequestContext2 ctx;
    static String cookie;

    @BeforeAll
    static void start() throws Exception {
        service = NetsuiteStandIn.startServer(1800, null);
        ctx = new RequestContext2(StandInSession.settings(service.getUrl()));
        // cookie is still null here, so run sends the login without a cookie; the "cookies" value
        // of its first row is then sent with every later call.
        cookie = run(new LoginRequest()).get(0).getValue("cookies");
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /** Runs op with the connection settings, the session cookie and name/value inputs; returns the pushed rows. */
    static List<ItemFields> run(RecordResultSink op, String... inputs) throws SearchException {
        ItemFields params = ctx.createItemFields();
        // The cookie and the inputs are set after the connection settings, so an input with the
        // same name is written last.
        ConnectionUtil.applyConnection(ctx, params);
        if (cookie != null)
            params.setValue("cookies", cookie);
        for (int i = 0; i < inputs.length; i += 2)
            params.setValue(inputs[i], inputs[i + 1]);
        List<ItemFields> rows = new ArrayList<ItemFields>();
        // rows::add keeps the pushed rows in order, and the tests index them in the order the
        // records were sent.
        ctx.execute(op, params, rows::add);
        return rows;
    }

    /**
     * For example, customer(" externalId=\"NEW-1\"", f) gives <platformMsgs:record
     * externalId="NEW-1" xsi:type="listRel:Customer" xmlns:listRel=...>f</platformMsgs:record>;
     * attrs must be empty or start with a space.
     */
    static String customer(String attrs, String fields) {
        return "<platformMsgs:record" + attrs + " xsi:type=\"listRel:Customer\"" + REL + ">" + fields + "</platformMsgs:record>";
    }

    static List<ItemFields> getCustomer(String id) throws SearchException {
        return run(new GetListOperation(), "type#", "customer", "basereftype#", "RecordRef", "internalid#", id);
    }

    @Test
    void addedRecordIsReadUpdatedUpsertedAndDeleted() throws Exception {
        List<ItemFields> added = run(new AddListRequest(), "record#",
            customer(" externalId=\"NEW-1\"", "<listRel:companyName>Delta &amp; Co</listRel:companyName><listRel:email>a@d.example</listRel:email>"));
        assertEquals("true", added.get(0).getValue("status_issuccess"));
        assertEquals("NEW-1", added.get(0).getValue("baseref_externalid"));
        String id = added.get(0).getValue("baseref_internalid");
        // The name was sent XML-escaped as "Delta &amp; Co" and is expected back unescaped.
        assertEquals("Delta & Co", getCustomer(id).get(0).getValue("companyname"));

        run(new UpdateListRequest(), "record#", customer(" internalId=\"" + id + "\"", "<listRel:companyName>Delta Ltd</listRel:companyName>"));
        // The upsert is keyed by externalId NEW-1, so it changes the record added above; the read
        // by internal id must show the new email and still keep the name set by the update.
        run(new UpsertListRequest(), "record#", customer(" externalId=\"NEW-1\"", "<listRel:email>b@d.example</listRel:email>"));
        ItemFields read = getCustomer(id).get(0);
        assertEquals("Delta Ltd", read.getValue("companyname"));
        assertEquals("b@d.example", read.getValue("email"));

        List<ItemFields> deleted = run(new DeleteListRequest(), "record#",
            "<platformMsgs:baseRef internalId=\"" + id + "\" type=\"customer\" xsi:type=\"platformCore:RecordRef\"/>");
        assertEquals(id, deleted.get(0).getValue("baseref_internalid"));
        // A get for a deleted id is expected to return no row rather than throw.
        assertEquals(0, getCustomer(id).size());
    }

    @Test
    void asyncAddGivesAJobWhoseResultsComeBack() throws Exception {
        // Two records go into one async add, and the second has no companyName; only a single job
        // row comes back, with its fields under the netsuite: prefix.
        ItemFields job = run(new AddListAsyncRequest(), "record#", customer("", "<listRel:companyName>Echo</listRel:companyName>"),
            "record#", customer("", "<listRel:email>no-name@e.example</listRel:email>")).get(0);
        String jobId = job.getValue("netsuite:jobid");
        assertEquals("pending", job.getValue("netsuite:status"));

        // The first status check is expected to report the job as finished already.
        assertEquals("finished", run(new CheckAsyncStatusRequest(), "jobid", jobId).get(0).getValue("status"));
        List<ItemFields> results = run(new GetAsyncResultsRequest(), "jobid", jobId);
        // Results come back in submission order: the named customer succeeds, and the one without
        // a name fails with USER_ERROR.
        assertEquals(List.of("true", "false"), List.of(results.get(0).getValue("status_issuccess"), results.get(1).getValue("status_issuccess")));
        assertEquals("USER_ERROR", results.get(1).getValue("status_statusdetail_code"));
        assertEquals("Echo", getCustomer(results.get(0).getValue("baseref_internalid")).get(0).getValue("companyname"));

        // An unknown job id raises a SearchException carrying the code INVALID_JOB_ID, not an
        // error row.
        SearchException unknown = assertThrows(SearchException.class, () -> run(new CheckAsyncStatusRequest(), "jobid", "NO-SUCH-JOB"));
        assertEquals("INVALID_JOB_ID", unknown.getCode());
    }

    @Test
    void badReferenceGivesTheErrorRowOrTheException() throws Exception {
        // The order refers to entity 999, which the service is expected to reject as a bad
        // reference.
        String order = "<platformMsgs:record xsi:type=\"tranSales:SalesOrder\"" + SALES + "><tranSales:entity internalId=\"999\"/>"
            + "<tranSales:itemList><tranSales:item><tranSales:item internalId=\"10\"/><tranSales:quantity>1</tranSales:quantity>"
            + "</tranSales:item></tranSales:itemList></platformMsgs:record>";
        String good = customer("", "<listRel:companyName>Foxtrot</listRel:companyName>");

        // With pusherrors set to true, the failing order becomes a row (status_issuccess false,
        // errormessage "INVALID_KEY_OR_REF: ...") and the good record after it is still added,
        // with no errormessage.
        List<ItemFields> rows = run(new AddListRequest(), "pusherrors", "true", "record#", order, "record#", good);
        assertEquals("false", rows.get(0).getValue("status_issuccess"));
        assertTrue(rows.get(0).getValue("errormessage").startsWith("INVALID_KEY_OR_REF: "), rows.get(0).getValue("errormessage"));
        assertEquals("true", rows.get(1).getValue("status_issuccess"));
        assertEquals(null, rows.get(1).getValue("errormessage"));

        // Without pusherrors the failure is thrown as "Error Code: <code> ..."; for the same
        // order, upsert is expected to report USER_ERROR and add to report INVALID_KEY_OR_REF.
        SearchException e = assertThrows(SearchException.class, () -> run(new UpsertListRequest(), "record#", order));
        assertTrue(e.getMessage().startsWith("Error Code: USER_ERROR "), e.getMessage());
        e = assertThrows(SearchException.class, () -> run(new AddListRequest(), "record#", order));
        assertTrue(e.getMessage().startsWith("Error Code: INVALID_KEY_OR_REF "), e.getMessage());
    }
}
