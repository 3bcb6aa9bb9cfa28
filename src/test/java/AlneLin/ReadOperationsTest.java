package AlneLin;

import static AlneLin.StandInSession.run;
import static AlneLin.StandInSession.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The read operations run by a caller's context against the stand-in service. */
class ReadOperationsTest {
    static NetsuiteStandIn service;
    /**
     * Messages namespace, used by the search query element and by the hand-built deleteList
     * envelope.
     */
    static final String MSGS = "urn:messages_2013_1.platform.webservices.netsuite.com";

    @BeforeAll
    static void start() throws Exception {
        service = NetsuiteStandIn.startServer(1800, null);
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /**
     * A new context on each call, so no state left in one test's context reaches another.
     */
    private static RequestContext2 connect() {
        return new RequestContext2(StandInSession.settings(service.getUrl()));
    }

    @Test
    void searchOnAFieldReturnsTheMatchingRecordsOverTwoPages() throws Exception {
        // A customer search for companyName starting with "acme"; two records are expected to
        // match.
        String query = "<search xmlns=\"" + MSGS + "\"><searchRecord xmlns:platformSearch=\"urn:relationships_2013_1.lists.webservices.netsuite.com\""
            + " xsi:type=\"platformSearch:CustomerSearch\"><basic><platformCommon:companyName platformCommon:operator=\"startsWith\">"
            + "<platformCore:searchValue>acme</platformCore:searchValue></platformCommon:companyName></basic></searchRecord></search>";
        RequestContext2 ctx = connect();
        // With pagesize 1, the first page holds one of the two matches, totalrecords is 2, and
        // pageindex 2 names the next page to fetch.
        List<ItemFields> first = run(ctx, new SearchRequest(), "query", query, "pagesize", "1");
        assertEquals(1, first.size());
        assertEquals("2", first.get(0).getValue("totalrecords"));
        assertEquals("2", first.get(0).getValue("pageindex"));
        // The searchid and pageindex from the first page fetch page 2; on the last page pageindex
        // is absent.
        List<ItemFields> second = run(ctx, new SearchMoreWithIdRequest(), "searchid", first.get(0).getValue("searchid"),
            "pageindex", first.get(0).getValue("pageindex"), "pagesize", "1");
        assertEquals(1, second.size());
        assertNull(second.get(0).getValue("pageindex"), "no page remains");
        assertEquals(List.of("1", "3"), List.of(first.get(0).getValue("record_internalid"), second.get(0).getValue("record_internalid")));
        // The first page's name is expected under the netsuite: prefix, and the second page's
        // under the plain name.
        assertEquals(List.of("Acme Tools", "Acme Garden"), List.of(first.get(0).getValue("netsuite:companyname"), second.get(0).getValue("companyname")));

        // one page of both, cut by the limit; a page past the end is the service's error
        assertEquals(List.of("1"), values(run(ctx, new SearchRequest(), "query", query, "limit", "1"), "record_internalid"));
        // Page 3 of a two-page search is expected to throw with the service's INVALID_PAGE_INDEX
        // code.
        SearchException e = assertThrows(SearchException.class, () -> run(ctx, new SearchMoreWithIdRequest(),
            "searchid", first.get(0).getValue("searchid"), "pageindex", "3", "pagesize", "1"));
        assertTrue(e.getMessage().startsWith("Error Code: INVALID_PAGE_INDEX"), e.getMessage());
    }

    @Test
    void getAllReturnsTheRecordsOfAType() throws Exception {
        // currency has one record; salesOrder is refused by getAll with INVALID_RCRD_TYPE.
        List<ItemFields> rows = run(connect(), new GetAllRequest(), "recordtype", "currency");
        assertEquals(List.of("US Dollar"), values(rows, "name"));
        assertEquals("1", rows.get(0).getValue("totalrecords"));
        SearchException e = assertThrows(SearchException.class, () -> run(connect(), new GetAllRequest(), "recordtype", "salesOrder"));
        assertTrue(e.getMessage().startsWith("Error Code: INVALID_RCRD_TYPE"), e.getMessage());
    }

    @Test
    void customizationSearchReturnsTheCustomFields() throws Exception {
        RequestContext2 ctx = connect();
        // With includeinactives false only field 101 is returned; field 102 appears below once
        // inactives are included.
        List<ItemFields> fields = run(ctx, new CustomFieldSearchRequest(), "customizationtype", "entityCustomField", "includeinactives", "false");
        assertEquals(List.of("101"), values(fields, "record_internalid"));
        assertEquals("custentity_tier", fields.get(0).getValue("scriptid"));
        assertEquals("Loyalty Tier", fields.get(0).getValue("label"));
        assertEquals("true", fields.get(0).getValue("appliestocustomer"));
        // A custom record type carries a list of its custom fields, read by position with
        // getValueAt.
        List<ItemFields> types = run(ctx, new CustomFieldSearchRequest(), "customizationtype", "customRecordType");
        assertEquals(List.of("custrecord_budget", "custrecord_lead"), List.of(types.get(0).getValueAt("customfieldlist_customfield_scriptid", 0),
            types.get(0).getValueAt("customfieldlist_customfield_scriptid", 1)));

        // With inactives included, both field references 101 and 102 come back, in that order.
        List<ItemFields> refs = run(ctx, new GetCustomizationBasicInformationRequest(), "customizationtype", "entityCustomField", "includeinactives", "true");
        assertEquals(List.of("101", "102"), values(refs, "customizationref_internalid"));
        assertEquals(List.of("Loyalty Tier", "Old Code"), values(refs, "name"));
    }

    /** A deleteList envelope of customer id, with the session cookie. */
    private static String deleteEnvelope(String id) {
        // A deleteList envelope for one customer reference; the session cookie is not part of it
        // and is passed as the "cookies" input.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:m=\"" + MSGS + "\" xmlns:c=\"urn:core_2013_1.platform.webservices.netsuite.com\"><soapenv:Body><m:deleteList>"
            + "<m:baseRef xsi:type=\"c:RecordRef\" type=\"customer\" internalId=\"" + id + "\"/></m:deleteList></soapenv:Body></soapenv:Envelope>";
    }

    @Test
    void executeSoapRequestPostsTheEnvelopeAndGetDeletedListsTheRecordInItsRange() throws Exception {
        RequestContext2 ctx = connect();
        // The raw SOAP call needs the cookie from an explicit login.
        String cookies = run(ctx, new LoginRequest()).get(0).getValue("cookies");
        String list = "/envelope/body/deleteListResponse/writeResponseList";
        // BaseXPath names the node the rows are read under, and EntityXPath# makes each
        // writeResponse one row. The first delete of record 2 succeeds, so the ExceptionXPath#
        // check raises nothing.
        List<ItemFields> rows = run(ctx, new ExecuteSoapRequest(), "cookies", cookies, "SoapRequest", deleteEnvelope("2"), "SoapAction", "deleteList",
            "BaseXPath", list, "EntityXPath#", list + "/writeResponse/", "ExceptionXPath#", list + "/writeResponse/status/statusDetail");
        assertEquals(List.of("2"), values(rows, "baseref_internalid"));
        assertEquals("true", rows.get(0).getValue("status_issuccess"));
        // The same id is also expected under a name that begins with the writeResponse element.
        assertEquals("2", rows.get(0).getValue("writeresponse_baseref_internalid"), "the BaseXPath names");
        // Deleting record 2 again fails; with ExceptionXPath# pointing at the status code, the
        // call throws "Error Code: " + SoapAction + " " + code.
        SearchException e = assertThrows(SearchException.class, () -> run(ctx, new ExecuteSoapRequest(), "cookies", cookies,
            "SoapRequest", deleteEnvelope("2"), "SoapAction", "deleteList", "ExceptionXPath#", list + "/writeResponse/status/statusDetail/code"));
        assertEquals("Error Code: deleteList RCRD_DSNT_EXIST", e.getMessage());
        // With no XPath inputs, the whole response text comes back in one row under responsesoap.
        String answer = run(ctx, new ExecuteSoapRequest(), "cookies", cookies, "SoapRequest", deleteEnvelope("2"), "SoapAction", "deleteList")
            .get(0).getValue("responsesoap");
        assertTrue(answer.contains("deleteListResponse"), answer);

        // getDeleted reads its time range from the _query template on the context's document, not
        // from run's inputs. A range from one hour before now to one hour after covers the
        // deletion made above.
        ItemFields query = ctx.createItemFields();
        Instant now = Instant.now();
        query.setValue("NetsuiteGetDeletedStart", now.minus(Duration.ofHours(1)).toString());
        query.setValue("NetsuiteGetDeletedEnd", now.plus(Duration.ofHours(1)).toString());
        ctx.getDocument().setTemplate("_query", query);
        List<ItemFields> deleted = run(ctx, new GetDeletedRequest(), "type", "customer");
        assertEquals(List.of("2"), values(deleted, "record_internalid"));
        assertEquals("C002", deleted.get(0).getValue("record_name"));
        assertEquals("customer", deleted.get(0).getValue("record_type"));
        // Clearing the end and moving the start an hour ahead leaves an open range after the
        // deletion, so no row is expected.
        query.setValue("NetsuiteGetDeletedEnd", null);
        query.setValue("NetsuiteGetDeletedStart", now.plus(Duration.ofHours(1)).toString());
        assertEquals(0, run(ctx, new GetDeletedRequest(), "type", "customer").size(), "none after the range");
    }

    @Test
    void serverTimeDataCenterUrlsSavedSearchesAndRolesAnswer() throws Exception {
        RequestContext2 ctx = connect();
        // servertime is expected as an ISO-8601 instant within 60 seconds of the local clock.
        Instant time = Instant.parse(run(ctx, new GetServerTimeRequest()).get(0).getValue("servertime"));
        assertTrue(Duration.between(time, Instant.now()).abs().getSeconds() < 60, time.toString());

        // The domain is the service URL up to "/services", that is, its scheme, host and port.
        String domain = service.getUrl().substring(0, service.getUrl().indexOf("/services"));
        assertEquals(domain, run(ctx, new GetDataCenterUrlsRequest()).get(0).getValue("datacenterurls_webservicesdomain"));

        List<ItemFields> searches = run(ctx, new GetSavedSearchRequest(), "searchtype", "customer");
        assertEquals(List.of("501"), values(searches, "recordref_internalid"));
        assertEquals("Active customers", searches.get(0).getValue("name"));

        // Two roles are expected in order, and the second carries the account id and a REST domain
        // equal to the same domain.
        List<ItemFields> roles = run(ctx, new GetRolesRequest());
        assertEquals(List.of("Administrator", "Full Access"), values(roles, "Role_Name"));
        assertEquals(List.of("3", "18"), values(roles, "Role_InternalId"));
        assertEquals("TSTDRV1", roles.get(1).getValue("Account_InternalId"));
        assertEquals(domain, roles.get(1).getValue("RestDomain"));
    }
}
