/*
 * Drives INSERT, UPDATE and DELETE through SqlExecuteRequest against one NetsuiteStandIn server,
 * then reads back with SELECT to check what it stored. Each test builds its own context through
 * connect, so options such as batchsize, useasyncservices and useupserts apply to that test only,
 * while written records stay on the shared server. Bulk statements read their rows from a #TEMP
 * table filled first, and their outcomes per record are read back from LastResultInfo#TEMP, or
 * from Info#TEMP when async services are on.
 */
package AlneLin;

import static AlneLin.StandInSession.values;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** INSERT, UPDATE and DELETE run by a caller through SqlExecuteRequest against the stand-in service. */
class SqlWriteTest {
    @TempDir
    static Path metadata;
    static NetsuiteStandIn service;

    @BeforeAll
    static void start() throws Exception {
        service = NetsuiteStandIn.startServer(1800, null);
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /** A caller's root context with the stand-in's connection settings plus more (name, value pairs). */
    static RequestContext2 connect(String... more) {
        // IncludeChildTables lets list tables such as SalesOrder_itemList be written as well as
        // read.
        ItemFields c = StandInSession.settings(service.getUrl(), "netsuitemetadatafolder", metadata.toString(), "IncludeChildTables", "true");
        // Values come in pairs; an odd count runs past the end of the array and throws.
        for (int i = 0; i < more.length; i += 2) {
            c.setValue(more[i], more[i + 1]);
        }
        return new RequestContext2(c);
    }

    /** Runs query (parameters as @name, value pairs): a SELECT through SqlQueryRequest, others through SqlExecuteRequest. */
    static List<ItemFields> sql(RequestContext2 ctx, String query, String... params) throws SearchException {
        // The "SELECT" check is case-sensitive, so a lower-case select goes through
        // SqlExecuteRequest.
        return StandInSession.sql(ctx, query.startsWith("SELECT") ? new SqlQueryRequest() : new SqlExecuteRequest(), query, params);
    }

    @Test
    void insertUpdateAndDeleteOneCustomer() throws Exception {
        RequestContext2 ctx = connect();
        // The name value carries an & and goes in as a parameter; the insert returns one row,
        // whose netsuite:internalid holds the new record's id.
        List<ItemFields> added = sql(ctx, "INSERT INTO Customer (EntityId, CompanyName, Category_InternalId, Loyalty_Tier) VALUES ('W1', @n, '1', 'Silver')",
            "@n", "Write & Co");
        assertEquals(1, added.size());
        String id = added.get(0).getValue("netsuite:internalid");
        assertNotNull(id);

        String read = "SELECT InternalId, EntityId, CompanyName, Category_InternalId, Loyalty_Tier FROM Customer WHERE InternalId = @id";
        ItemFields row = sql(ctx, read, "@id", id).get(0);
        assertEquals(List.of("W1", "Write & Co", "1", "Silver"),
            List.of(row.getValue("entityid"), row.getValue("companyname"), row.getValue("category_internalid"), row.getValue("loyalty_tier")));

        // UPDATE returns the id of the record it changed.
        assertEquals(id, sql(ctx, "UPDATE Customer SET CompanyName = 'Renamed' WHERE InternalId = @id", "@id", id).get(0).getValue("netsuite:internalid"));
        row = sql(ctx, read, "@id", id).get(0);
        assertEquals("Renamed", row.getValue("companyname"));
        assertEquals("W1", row.getValue("entityid"), "the other fields stay");

        ItemFields deleted = sql(ctx, "DELETE FROM Customer WHERE InternalId = @id", "@id", id).get(0);
        assertEquals(id, deleted.getValue("netsuite:internalid"));
        assertEquals("true", deleted.getValue("netsuite:status_issuccess"), "the pushed row carries the answer");
        // After the delete, the same read finds no rows.
        assertEquals(List.of(), sql(ctx, read, "@id", id));
    }

    @Test
    void listLineIsAddedToAndRemovedFromItsParent() throws Exception {
        RequestContext2 ctx = connect();
        String read = "SELECT ListId, ItemList_Item_InternalId, ItemList_Quantity FROM SalesOrder_itemList WHERE InternalId = '100'";
        // The quantity 4 is an unquoted number; the new line goes to order 100.
        sql(ctx, "INSERT INTO SalesOrder_itemList (InternalId, ItemList_Item_InternalId, ItemList_Quantity) VALUES ('100', '11', 4)");
        List<ItemFields> lines = sql(ctx, read);
        // Order 100 had lines for items 10 and 11; the insert adds a third line for item 11.
        assertEquals(List.of("10", "11", "11"), values(lines, "itemlist_item_internalid"));
        assertEquals("4", lines.get(2).getValue("itemlist_quantity"));

        // ListId 3 is the new third line, so only its quantity changes.
        sql(ctx, "UPDATE SalesOrder_itemList SET ItemList_Quantity = 6 WHERE InternalId = '100' AND ListId = '3'");
        assertEquals("6", sql(ctx, read).get(2).getValue("itemlist_quantity"));

        // Removing ListId 1 drops the item 10 line; the remaining lines keep quantities 1 and 6.
        sql(ctx, "DELETE FROM SalesOrder_itemList WHERE InternalId = '100' AND ListId = '1'");
        lines = sql(ctx, read);
        assertEquals(List.of("11", "11"), values(lines, "itemlist_item_internalid"));
        assertEquals(List.of("1", "6"), values(lines, "itemlist_quantity"));
        // After the add, change and remove on order 100, its custom field has to appear exactly
        // once.
        String custom = sql(ctx, "SELECT CustomFieldListAggregate FROM SalesOrder_itemList WHERE InternalId = '100'").get(0).getValue("customfieldlistaggregate");
        assertEquals(1, custom.split("custbody_channel").length - 1, "the parent's custom field is sent back once, in one list");
    }

    /** Fills Rows#TEMP with three customers, the second without the name the service requires. */
    static void fillTemp(RequestContext2 ctx, String prefix) throws SearchException {
        // The prefix keeps the EntityIds different between the tests that fill this table.
        sql(ctx, "CREATE TABLE Rows#TEMP (EntityId String(50), CompanyName String(100), Email String(100))");
        sql(ctx, "INSERT INTO Rows#TEMP (EntityId, CompanyName, Email) VALUES ('" + prefix + "1', 'First', NULL)");
        sql(ctx, "INSERT INTO Rows#TEMP (EntityId, CompanyName, Email) VALUES (NULL, NULL, 'bad@example.com')");
        sql(ctx, "INSERT INTO Rows#TEMP (EntityId, CompanyName, Email) VALUES ('" + prefix + "3', 'Third', NULL)");
    }

    @Test
    void bulkInsertInBatchesLeavesOneResultRowPerRecord() throws Exception {
        // With batchsize 2, the three temp rows go out as two batches of two and one.
        RequestContext2 ctx = connect("batchsize", "2");
        fillTemp(ctx, "B");
        sql(ctx, "INSERT INTO Customer SELECT EntityId, CompanyName, Email FROM Rows#TEMP");

        // One result row per temp row, in the order of the temp rows.
        List<ItemFields> info = sql(ctx, "SELECT InternalId, ExternalId, ErrorMessage, TableName FROM LastResultInfo#TEMP");
        assertEquals(3, info.size(), "each record sent once");
        // Only the second row, which has no company name, carries the service's error; the others
        // have an empty message.
        assertEquals(List.of("", "USER_ERROR: Please enter value(s) for: companyName", ""), values(info, "errormessage"));
        assertEquals("", info.get(0).getValue("externalid"));
        assertEquals("Customer", info.get(0).getValue("tablename"));
        // The first result's internalid reads back as the "First" customer.
        assertEquals(List.of("First"), values(sql(ctx, "SELECT CompanyName FROM Customer WHERE InternalId = @id", "@id", info.get(0).getValue("internalid")), "companyname"));
        assertThrows(SearchException.class, () -> sql(ctx, "SELECT * FROM Rows#TEMP"), "the #TEMP table is dropped");
    }

    @Test
    void asyncBulkInsertRecordsEveryJobAndItsResultsComeBack() throws Exception {
        RequestContext2 ctx = connect("batchsize", "2", "useasyncservices", "true");
        // Clears any earlier Info#TEMP, so the job count below sees only this insert's jobs.
        sql(ctx, "DROP TABLE IF EXISTS Info#TEMP");
        fillTemp(ctx, "A");
        sql(ctx, "INSERT INTO Customer SELECT EntityId, CompanyName, Email FROM Rows#TEMP");

        List<ItemFields> jobs = sql(ctx, "SELECT JobId, Status, TableName FROM Info#TEMP");
        // Three rows at batchsize 2 make two batches, each recorded as one job.
        assertEquals(2, jobs.size(), "one job per batch");
        ItemFields in = ctx.createItemFields();
        ConnectionUtil.applyConnection(ctx, in);
        in.setValue("jobid", jobs.get(0).getValue("jobid"));
        List<ItemFields> results = new ArrayList<ItemFields>();
        // The first job's results come back through the netsuiteGetAsyncResults operation: row 1
        // succeeds and row 2, which has no company name, fails with USER_ERROR.
        ctx.execute(new AbstractMetadataHandler().getOperation("netsuiteGetAsyncResults"), in, results::add);
        assertEquals(List.of("true", "false"), values(results, "status_issuccess"));
        assertEquals("USER_ERROR", results.get(1).getValue("status_statusdetail_code"));
    }

    @Test
    void customTableUpdateWritesItsCustomFieldAndCustomRecordInsertIsSent() throws Exception {
        RequestContext2 ctx = connect();
        // Lead is a custom field of the custom record table Project; the update has to reach it
        // and read back.
        sql(ctx, "UPDATE Project SET Lead = 'Lee' WHERE InternalId = '2'");
        assertEquals("Lee", sql(ctx, "SELECT Lead FROM Project WHERE InternalId = '2'").get(0).getValue("lead"));
        String id = sql(ctx, "INSERT INTO CustomRecord (Name) VALUES ('Probe')").get(0).getValue("netsuite:internalid");
        assertEquals("Probe", sql(ctx, "SELECT Name FROM CustomRecord WHERE InternalId = @id", "@id", id).get(0).getValue("name"));
    }

    @Test
    void referencePartsShareOneElementAndValuesAreEscaped() throws Exception {
        RequestContext2 ctx = connect();
        // Entity_InternalId and Entity_ExternalId set two parts of one reference, and the & in
        // ExternalId has to survive the write.
        String id = sql(ctx, "INSERT INTO SalesOrder (ExternalId, Entity_InternalId, Entity_ExternalId, ItemList_Item_InternalId, ItemList_Quantity)"
            + " VALUES ('R&D-1', '2', 'CUST-2', '10', 1)").get(0).getValue("netsuite:internalid");
        ItemFields row = sql(ctx, "SELECT ExternalId, Entity_InternalId FROM SalesOrder WHERE InternalId = @id", "@id", id).get(0);
        assertEquals("R&D-1", row.getValue("externalid"));
        assertEquals("2", row.getValue("entity_internalid"));
    }

    @Test
    void upsertAndBulkListInsertChooseTheirOperations() throws Exception {
        RequestContext2 upserts = connect("useupserts", "true");
        // With useupserts, ExternalId CUST-1 matches existing customer 1, so the insert returns id
        // "1" instead of a new one.
        assertEquals("1", sql(upserts, "INSERT INTO Customer (ExternalId, CompanyName) VALUES ('CUST-1', 'Acme Upserted')").get(0).getValue("netsuite:internalid"));

        // New parents around a line for an existing one: add for the new, update for the existing, one #TEMP table.
        RequestContext2 ctx = connect();
        // Rows with a null or empty InternalId each become a new order; the two rows for 101 add
        // lines to that existing order.
        sql(ctx, "CREATE TABLE Lines#TEMP (InternalId String(20), Entity_InternalId String(20), ItemList_Item_InternalId String(20))");
        sql(ctx, "INSERT INTO Lines#TEMP (InternalId, Entity_InternalId, ItemList_Item_InternalId) VALUES (NULL, '1', '10')");
        sql(ctx, "INSERT INTO Lines#TEMP (InternalId, Entity_InternalId, ItemList_Item_InternalId) VALUES ('101', '2', '10')");
        sql(ctx, "INSERT INTO Lines#TEMP (InternalId, Entity_InternalId, ItemList_Item_InternalId) VALUES ('', '2', '11')");
        sql(ctx, "INSERT INTO Lines#TEMP (InternalId, Entity_InternalId, ItemList_Item_InternalId) VALUES ('101', '2', '11')");
        sql(ctx, "INSERT INTO SalesOrder_itemList SELECT InternalId, Entity_InternalId, ItemList_Item_InternalId FROM Lines#TEMP");
        List<String> ids = values(sql(ctx, "SELECT InternalId FROM LastResultInfo#TEMP"), "internalid");
        // Four temp rows give three results, since both rows for 101 go into one update that comes
        // last.
        assertEquals(3, ids.size());
        assertEquals("101", ids.get(2));
        String read = "SELECT ItemList_Item_InternalId FROM SalesOrder_itemList WHERE InternalId = @id";
        // Order 101 keeps its item 11 line and gains the 10 and 11 lines from its two temp rows.
        assertEquals(List.of("11", "10", "11"), values(sql(ctx, read, "@id", "101"), "itemlist_item_internalid"), "each row's own line");
        assertEquals(List.of("11"), values(sql(ctx, read, "@id", ids.get(1)), "itemlist_item_internalid"), "the last row's own values");
    }
}
