/*
 * Runs SQL through SqlQueryRequest and SqlExecuteRequest against one NetsuiteStandIn server shared
 * by every test, and checks the rows that come back for selects, filters, select-list functions,
 * child list tables, table and column listings, #TEMP tables, GETDELETED and errors. start seeds
 * customers 4 and 5 and currencies 2 and 3 next to the server's own customers 1 to 3. The shared
 * context pages two rows at a time, so reading five customers crosses pages. Deletes made by one
 * test stay on the shared server for the tests that run after it.
 */
package AlneLin;

import static AlneLin.StandInSession.sql;
import static AlneLin.StandInSession.values;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL run by a caller through SqlQueryRequest / SqlExecuteRequest against the stand-in service. */
class SqlSelectTest {
    /**
     * Static, so the one folder serves start and every test, and the table metadata is written
     * there.
     */
    @TempDir
    static Path metadata;
    static NetsuiteStandIn service;
    static RequestContext2 ctx;

    @BeforeAll
    static void start() throws Exception {
        service = NetsuiteStandIn.startServer(1800, null);
        service.seed("<seed><record type=\"customer\" internalId=\"4\"><entityId>C004</entityId><companyName>Delta Books</companyName>"
            + "<isInactive>false</isInactive><balance>310.75</balance><lastModifiedDate>2014-01-10T10:00:00Z</lastModifiedDate></record>"
            + "<record type=\"customer\" internalId=\"5\"><entityId>C005</entityId><companyName>Acme Books</companyName>"
            + "<isInactive>false</isInactive><balance>-42.5</balance><lastModifiedDate>2014-06-01T10:00:00Z</lastModifiedDate></record>"
            + "<record type=\"currency\" internalId=\"2\"><name>Euro</name></record><record type=\"currency\" internalId=\"3\"><name>Yen</name></record></seed>");
        // With pagesize 2, five customers come back over three pages; IncludeChildTables makes
        // list tables such as SalesOrder_itemList queryable through ctx.
        ctx = new RequestContext2(connection(service, "pagesize", "2", "IncludeChildTables", "true"));
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /**
     * Adds the shared metadata folder to the server's connection settings so every context uses
     * the same folder.
     */
    static ItemFields connection(NetsuiteStandIn s, String... more) {
        ItemFields c = StandInSession.settings(s.getUrl(), more);
        c.setValue("netsuitemetadatafolder", metadata.toString());
        return c;
    }

    /**
     * Returns the internalid column of the result in row order, so tests compare ids as lists.
     */
    static List<String> ids(String query, String... params) throws SearchException {
        return values(sql(ctx, new SqlQueryRequest(), query, params), "internalid");
    }

    @Test
    void selectWithoutWhereReadsEveryPage() throws Exception {
        List<ItemFields> rows = sql(ctx, new SqlQueryRequest(), "SELECT * FROM Customer");
        // Ids 1 to 3 come from the server's own data and 4 and 5 from the seed, all read across
        // the page boundaries.
        assertEquals(List.of("1", "2", "3", "4", "5"), values(rows, "internalid"));
        assertEquals("Acme Tools", rows.get(0).getValue("companyname"));
        // Column values are read back under lower-case names, a custom field included.
        assertEquals("Gold", rows.get(0).getValue("loyalty_tier"), "custom field under its column name");
        assertNull(rows.get(2).getValue("rows@next"));
        assertEquals(List.of("1", "2", "3"), ids("SELECT InternalId FROM Customer LIMIT 3"));
        // TOP and LIMIT both cap the number of rows.
        assertEquals(List.of("1", "2"), ids("SELECT TOP 2 InternalId FROM Customer"));
    }

    @Test
    void whereReturnsOnlyTheMatchingRows() throws Exception {
        // The alias co can be used in WHERE, and LIKE ignores case: 'acme%' matches customers 1, 3
        // and 5.
        assertEquals(List.of("1", "3", "5"), ids("SELECT InternalId, CompanyName AS co FROM Customer WHERE co LIKE 'acme%'"));
        // A literal lower bound and a parameter upper bound combine; only customer 4's
        // modification date falls inside the range.
        assertEquals(List.of("4"), ids("SELECT InternalId FROM Customer WHERE LastModifiedDate >= '2014-01-01' AND LastModifiedDate < @to",
            "@to", "2014-03-01"));
        assertEquals(List.of("1", "3"), ids("SELECT InternalId FROM Customer WHERE InternalId = 1 OR InternalId = 3"));
        assertEquals(List.of("2", "3", "4", "5"), ids("SELECT InternalId FROM Customer WHERE InternalId <> 1"), "<> is not a get of the excluded id");
        assertEquals(List.of("1", "3", "4", "5"), ids("SELECT InternalId FROM Customer WHERE CompanyName != 'Bolt Works'"));
        // Customer 3 is the only inactive one, which the COUNT below relies on as well.
        assertEquals(List.of("1", "2", "4", "5"), ids("SELECT InternalId FROM Customer WHERE IsInactive <> 'true'"));
        assertEquals(List.of("1", "3"), ids("SELECT InternalId FROM Customer WHERE IsInactive = 'true' OR Balance > 1000"), "OR over two columns");
        assertEquals(List.of("2", "4"), ids("SELECT InternalId FROM Customer WHERE EntityId = 'C002' OR CompanyName = @co", "@co", "Delta Books"));
        // Two bounds on the same column narrow to item 10 alone.
        assertEquals(List.of("10"), ids("SELECT InternalId FROM InventoryItem WHERE BasePrice < 22 AND BasePrice > 10"));
        assertEquals(List.of("2"), ids("SELECT InternalId FROM Project WHERE Budget > 6000"), "custom record table");
        assertEquals(List.of("1", "2", "4", "5"), ids("SELECT InternalId FROM Customer WHERE SavedSearchId = '501'"));
        // Currency is a getAll table: equality on InternalId works, but <> on the next line is
        // rejected.
        assertEquals(List.of("2"), ids("SELECT InternalId FROM Currency WHERE InternalId = 2"), "getAll table");
        assertThrows(InvalidCriteriaException.class, () -> ids("SELECT InternalId FROM Currency WHERE InternalId <> 2"));
    }

    @Test
    void countAndFunctionsInTheSelectList() throws Exception {
        // COUNT(*) yields one row named "count": four of the five customers are active.
        List<ItemFields> count = sql(ctx, new SqlQueryRequest(), "SELECT COUNT(*) FROM Customer WHERE IsInactive = 'false'");
        assertEquals(1, count.size());
        assertEquals("4", count.get(0).getValue("count"));
        assertEquals("1", sql(ctx, new SqlQueryRequest(), "SELECT COUNT(*) AS n FROM Customer WHERE InternalId = 2").get(0).getValue("n"), "ids only");
        assertEquals("1", sql(ctx, new SqlQueryRequest(), "SELECT COUNT(*) AS n FROM Currency WHERE Name = 'Euro'").get(0).getValue("n"), "checked on the rows");
        ItemFields row = sql(ctx, new SqlQueryRequest(), "SELECT UPPER(CompanyName) AS up, LEFT(EntityId, 2) FROM Customer WHERE InternalId = 2").get(0);
        assertEquals("BOLT WORKS", row.getValue("up"));
        // A function column without an alias is named by its expression, written without spaces.
        assertEquals("C0", row.getValue("LEFT(EntityId,2)"));
        row = sql(ctx, new SqlQueryRequest(), "SELECT CONCAT(CompanyName, ' O''Neil') AS a, CONCAT(CompanyName, @sfx) AS b FROM Customer WHERE InternalId = 2",
            "@sfx", "-X").get(0);
        assertEquals(List.of("Bolt Works O'Neil", "Bolt Works-X"), List.of(row.getValue("a"), row.getValue("b")));
        // Customer 4 has balance 310.75 and no email.
        ItemFields typed = sql(ctx, new SqlQueryRequest(), "SELECT ROUND(Balance, 1) AS r1, ROUND(Balance) AS r0, FLOOR(Balance) AS f, "
            + "CEILING(Balance) AS c, ROUND(Balance, @digits) AS rp, COALESCE(Email, 'none') AS e, IFNULL(Email, 'none') AS i, "
            + "YEAR(LastModifiedDate) AS y, CAST(EntityId AS VARCHAR(3)) AS id FROM Customer WHERE InternalId = 4", "@digits", "1").get(0);
        // For 310.75: ROUND to 1 place gives 310.8, ROUND gives 311.0, FLOOR 310.0, CEILING 311.0;
        // a missing email falls back to 'none'; CAST to VARCHAR(3) cuts C004 to C00.
        assertEquals(List.of("310.8", "311.0", "310.0", "311.0", "310.8", "none", "none", "2014", "C00"),
            Stream.of("r1", "r0", "f", "c", "rp", "e", "i", "y", "id").map(typed::getValue).toList(), "arguments typed as their columns and literals");
        row = sql(ctx, new SqlQueryRequest(), "SELECT ROUND(Balance, 1) AS r, ABS(Balance) AS a FROM Customer WHERE InternalId = 5").get(0);
        // Customer 5's -42.5 already has one decimal, so ROUND keeps it, and ABS drops the sign.
        assertEquals(List.of("-42.5", "42.5"), List.of(row.getValue("r"), row.getValue("a")));
        row = sql(ctx, new SqlQueryRequest(), "SELECT MOD(Balance, 7) AS m, COALESCE(Email, 'none') AS e FROM Customer WHERE InternalId = 1").get(0);
        // Customer 1 has an email, so COALESCE returns it instead of the fallback.
        assertEquals(List.of("3.5", "sales@acme.example"), List.of(row.getValue("m"), row.getValue("e")));
    }

    @Test
    void listTableGivesOneRowPerLine() throws Exception {
        List<ItemFields> rows = sql(ctx, new SqlQueryRequest(), "SELECT InternalId, ListId, ItemList_Quantity FROM SalesOrder_itemList");
        // Order 100 has two lines and order 101 one; each line is a row that repeats its parent's
        // id, with ListId counting the lines from 1 within each order.
        assertEquals(List.of("100", "100", "101"), values(rows, "internalid"));
        assertEquals(List.of("1", "2", "1"), values(rows, "listid"));
        assertEquals(List.of("2", "1", "1"), values(rows, "itemlist_quantity"));
    }

    @Test
    void tablesAndColumnsNameTheServiceRecords() throws Exception {
        ItemFields in = ctx.createItemFields();
        in.setValue("tableorview", "TABLES");
        List<ItemFields> tables = new ArrayList<ItemFields>();
        // getTables takes its connection as one string of key=value pairs; the callback adds the
        // metadata folder to the settings it builds. IncludeChildTables is left out on purpose,
        // which the check on list tables below relies on.
        String settings = "webservicesurl=" + service.getUrl() + ";version=2013_1;account=TSTDRV1;email=tester@example.com;password=Secret-1;role=3";
        GetTablesOperation.getTables(c -> c.getSettings().setValue("netsuitemetadatafolder", metadata.toString()),
            new RequestContext2(ctx, in, tables::add), settings);
        List<String> names = values(tables, "tablename");
        assertTrue(names.containsAll(List.of("Customer", "SalesOrder", "InventoryItem", "Currency", "Project")), names.toString());
        assertFalse(names.contains("Customer_addressbookList"), "list tables are hidden without IncludeChildTables");
        assertEquals("table", tables.get(0).getValue("type"));

        ItemFields columns = ctx.createItemFields();
        columns.setValue("query:table", "SalesOrder");
        List<ItemFields> rows = new ArrayList<ItemFields>();
        // Column metadata for one table is asked for through "query:table"; InternalId is listed
        // first.
        ctx.execute(new SearchTableMetadataLoader(), columns, rows::add);
        List<String> columnNames = values(rows, "columnname");
        assertEquals("InternalId", columnNames.get(0));
        assertTrue(columnNames.containsAll(List.of("TranId", "Entity_Name", "Total", "Channel")), columnNames.toString());
    }

    @Test
    void tempTableTakesRowsAndReturnsThem() throws Exception {
        // The #TEMP table lives in ctx, and IF NOT EXISTS lets the create run again without an
        // error.
        sql(ctx, new SqlExecuteRequest(), "CREATE TABLE IF NOT EXISTS Names#TEMP (Id String(10), Name String(50))");
        sql(ctx, new SqlExecuteRequest(), "INSERT INTO Names#TEMP (Id, Name) VALUES ('1', 'O''Brien')");
        sql(ctx, new SqlExecuteRequest(), "INSERT INTO Names#TEMP (Id, Name) VALUES ('2', '')");
        // @id outside quotes is replaced by "3", while '@id' inside quotes stays literal text.
        sql(ctx, new SqlExecuteRequest(), "INSERT INTO Names#TEMP (Id, Name) VALUES (@id, '@id')", "@id", "3");
        // The lower-case names#temp finds the table, so #TEMP names ignore case.
        List<ItemFields> rows = sql(ctx, new SqlQueryRequest(), "SELECT * FROM names#temp ORDER BY Id");
        assertEquals(List.of("1", "2", "3"), values(rows, "id"));
        assertEquals(List.of("O'Brien", "", "@id"), values(rows, "name"));
        // The parameter in WHERE matches row 3, whose Name is the literal text "@id".
        assertEquals(List.of("@id"), values(sql(ctx, new SqlQueryRequest(), "SELECT Name FROM Names#TEMP WHERE Id = @id", "@id", "3"), "name"));
        sql(ctx, new SqlExecuteRequest(), "DROP TABLE Names#TEMP");
        // After DROP, a select on the table fails with SearchException.
        assertThrows(SearchException.class, () -> sql(ctx, new SqlQueryRequest(), "SELECT * FROM Names#TEMP"));
    }

    @Test
    void getDeletedReturnsWhatWasDeletedInTheRange() throws Exception {
        ItemFields in = ctx.createItemFields();
        ConnectionUtil.applyConnection(ctx, in);
        // Currency 3 is deleted directly through DeleteListRequest, with a record reference passed
        // in "record#".
        in.setValue("record#", "<platformMsgs:baseRef internalId=\"3\" type=\"currency\" xsi:type=\"platformCore:RecordRef\"/>");
        ctx.execute(new DeleteListRequest(), in, null);
        String query = "GETDELETED FROM Currency WHERE LastModifiedDate > @from AND LastModifiedDate < @to";
        // A wide range finds the deleted currency; the columns come back with a "record_" prefix.
        List<ItemFields> rows = sql(ctx, new SqlExecuteRequest(), query, "@from", "2020-01-01", "@to", "2999-01-01");
        assertEquals(List.of("3"), values(rows, "record_internalid"));
        assertEquals("Yen", rows.get(0).getValue("record_name"));
        // A range that ends before the delete yields no rows.
        assertEquals(List.of(), sql(ctx, new SqlExecuteRequest(), query, "@from", "2001-01-01", "@to", "2002-01-01"));
        sql(ctx, new SqlExecuteRequest(), "DELETE FROM Project WHERE InternalId = '1'");
        // GETDELETED without WHERE lists what was deleted, here a custom record deleted through
        // SQL.
        assertEquals(List.of("1"), values(sql(ctx, new SqlExecuteRequest(), "GETDELETED FROM Project"), "record_internalid"), "a custom record");
        InvalidCriteriaException e = assertThrows(InvalidCriteriaException.class, () -> sql(ctx, new SqlExecuteRequest(), "GETDELETED FROM Shipwreck"));
        assertEquals("Unable to find a table that matches Shipwreck.", e.getMessage());
    }

    @Test
    void whereOnAnUnknownColumnGivesItsError() {
        InvalidCriteriaException e = assertThrows(InvalidCriteriaException.class, () -> ids("SELECT * FROM Customer WHERE Nonsense = 'x'"));
        assertEquals("The column Nonsense does not exist in the table Customer.", e.getMessage());
        e = assertThrows(InvalidCriteriaException.class, () -> ids("SELECT * FROM Shipwreck"));
        assertEquals("Unable to find a table that matches Shipwreck.", e.getMessage());
    }

    @Test
    void sessionRetryRunsUnderSelect() throws Exception {
        // The server is started with 1 instead of 1800, and the 1.5 s sleep below is expected to
        // let the pooled session expire.
        NetsuiteStandIn quick = NetsuiteStandIn.startServer(1, null);
        try {
            // A context of its own points at this server rather than the shared one.
            RequestContext2 on = new RequestContext2(connection(quick));
            assertEquals(List.of("1"), values(sql(on, new SqlQueryRequest(), "SELECT InternalId FROM Customer WHERE InternalId = 1"), "internalid"));
            Thread.sleep(1500);
            // the pooled session has expired: the first call times out, logs in again and goes on
            assertEquals(List.of("2"), values(sql(on, new SqlQueryRequest(), "SELECT InternalId FROM Customer WHERE InternalId = 2"), "internalid"));
        } finally {
            quick.stop();
        }
    }
}
