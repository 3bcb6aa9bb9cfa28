package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaGeneratorTest {
    @TempDir
    Path dir;
    /**
     * Reused across generate calls and cleared on each one, so rows.get(0) always comes from the
     * latest run.
     */
    private final List<ItemFields> rows = new ArrayList<ItemFields>();

    private RequestContext2 generate(NetsuiteStandIn service, String name, String sample) throws SearchException {
        // location sets the folder the schema file goes to, and netsuitemetadatafolder a meta
        // subfolder.
        ItemFields connection = StandInSession.settings(service.getUrl(), "location", dir.toString(),
            "netsuitemetadatafolder", dir.resolve("meta").toString());
        ItemFields in = new ItemFields();
        String[] inputs = { "SavedSearch", name, "SavedSearchId", "601", "SearchType", "Customer", "ResultsToSample", sample };
        for (int i = 0; i < inputs.length; i += 2) {
            in.setValue(inputs[i], inputs[i + 1]);
        }
        // The root context is returned so the test can read the messages the run left on it.
        RequestContext2 root = new RequestContext2(connection);
        rows.clear();
        root.execute(new SchemaGenerator(), in, rows::add);
        return root;
    }

    @Test
    void writesTheSchemaOfASavedSearchFromItsSampledRows() throws Exception {
        NetsuiteStandIn service = NetsuiteStandIn.startServer(1800, null);
        try {
            // Rows: customer 3 of the seed, 7, 8; email and custom field 102 only in 8.
            String tier = "<customField internalId=\"101\" xsiType=\"StringCustomFieldRef\"><value>Gold</value></customField>";
            // Customers 7 and 8 are inactive, and only 8 has an email and field 102; the saved
            // search matches isInactive true and lists six columns, among them balance and
            // custentity_oldcode.
            service.seed("<seed><record type=\"customer\" internalId=\"7\"><companyName>Zeta</companyName><isInactive>true</isInactive>"
                + "<customFieldList>" + tier + "</customFieldList></record><record type=\"customer\" internalId=\"8\"><companyName>Eta"
                + "</companyName><isInactive>true</isInactive><email>e@eta.example</email><customFieldList>" + tier + "<customField"
                + " internalId=\"102\" xsiType=\"StringCustomFieldRef\"><value>X1</value></customField></customFieldList></record>"
                + "<savedSearch internalId=\"601\" searchType=\"customer\" name=\"Inactive\" columns=\"internalId,email,companyName,"
                + "balance,custentity_tier,custentity_oldcode\"><basic><isInactive><searchValue>true</searchValue></isInactive></basic>"
                + "</savedSearch></seed>");
            // With a sample of 5, all three matching rows are sampled.
            RequestContext2 ctx = generate(service, "Inactive customers", "5");
            assertEquals(1, rows.size(), "one row handed to the caller");
            ItemFields out = rows.get(0);
            // The file is named after the saved search, with its space replaced: "Inactive
            // customers" becomes Inactive_customers.rsd.
            Path file = dir.resolve("Inactive_customers.rsd");
            assertEquals("success", out.getValue("result"));
            assertEquals(file.toString(), out.getValue("schemafile"));
            assertEquals("Schema: Inactive_customers.rsd", ctx.getMessages().lastElement()[0]);
            // The returned row is expected to report 4 in columns.
            assertEquals("4", out.getValue("columns"));
            String text = Files.readString(file);
            // Custom fields appear under their internal ids 101 and 102, and internalId as
            // internalid_internalid.
            for (String column : new String[] { "companyname", "email", "internalid_internalid", "101", "102" }) {
                assertTrue(text.contains("<attr name='" + column + "'"), column);
            }
            // balance is expected to be typed double, and the saved search id 601 to be written
            // into the file.
            assertTrue(text.contains("<attr name='balance' xs:type='double'") && text.contains("value='601'"));

            // A sample of 2 takes only the first two rows (3 and 7), so email and field 102, which
            // only row 8 has, are left out and columns reads 3.
            generate(service, "First two", "2");
            out = rows.get(0);
            assertEquals("3", out.getValue("columns"));
            text = Files.readString(dir.resolve("First_two.rsd"));
            assertTrue(text.contains("<attr name='101'") && !text.contains("'email'") && !text.contains("'102'"));
        } finally {
            service.stop();
        }
    }

    @Test
    void typesEachCustomColumnFromItsOwnValueWhenRowsCarryDifferentFields() throws Exception {
        NetsuiteStandIn service = NetsuiteStandIn.startServer(1800, null);
        try {
            // Customer 40 carries only field 711, customer 41 only field 712.
            service.seed("<seed><record type=\"entityCustomField\" internalId=\"711\"><scriptId>custentity_code</scriptId></record>"
                + "<record type=\"entityCustomField\" internalId=\"712\"><scriptId>custentity_since</scriptId></record>"
                + "<record type=\"customer\" internalId=\"40\"><companyName>Mix A</companyName><customFieldList><customField"
                + " internalId=\"711\" xsiType=\"StringCustomFieldRef\"><value>A</value></customField></customFieldList></record>"
                + "<record type=\"customer\" internalId=\"41\"><companyName>Mix B</companyName><customFieldList><customField"
                + " internalId=\"712\" xsiType=\"DateCustomFieldRef\"><value>2020-05-01T00:00:00Z</value></customField></customFieldList>"
                + "</record><savedSearch internalId=\"601\" searchType=\"customer\" name=\"Mix\" columns=\"companyName,711,712\"><basic>"
                + "<companyName operator=\"startsWith\"><searchValue>Mix</searchValue></companyName></basic></savedSearch></seed>");
            // Each custom column must take its type from the row that has it: 711 string, 712
            // datetime.
            generate(service, "Mix", "5");
            String text = Files.readString(dir.resolve("Mix.rsd"));
            assertTrue(text.contains("<attr name='711' xs:type='string'"), text);
            assertTrue(text.contains("<attr name='712' xs:type='datetime'"), text);
        } finally {
            service.stop();
        }
    }
}
