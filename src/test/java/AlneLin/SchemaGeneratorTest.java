package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import netsuitestub.NetsuiteStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaGeneratorTest {
    @TempDir
    Path dir;

    private RequestContext2 generate(NetsuiteStandIn service, String name, String sample) throws SearchException {
        ItemFields connection = StandInSession.settings(service.getUrl(), "location", dir.toString(),
            "netsuitemetadatafolder", dir.resolve("meta").toString());
        ItemFields in = new ItemFields();
        String[] inputs = { "SavedSearch", name, "SavedSearchId", "601", "SearchType", "Customer", "ResultsToSample", sample };
        for (int i = 0; i < inputs.length; i += 2) {
            in.setValue(inputs[i], inputs[i + 1]);
        }
        RequestContext2 ctx = new RequestContext2(new RequestContext2(connection), in, null);
        new SchemaGenerator().execute(ctx);
        return ctx;
    }

    @Test
    void writesTheSchemaOfASavedSearchFromItsSampledRows() throws Exception {
        NetsuiteStandIn service = NetsuiteStandIn.startServer(1800, null);
        try {
            // Rows: customer 3 of the seed, 7, 8; email and custom field 102 only in 8.
            String tier = "<customField internalId=\"101\" xsiType=\"StringCustomFieldRef\"><value>Gold</value></customField>";
            service.seed("<seed><record type=\"customer\" internalId=\"7\"><companyName>Zeta</companyName><isInactive>true</isInactive>"
                + "<customFieldList>" + tier + "</customFieldList></record><record type=\"customer\" internalId=\"8\"><companyName>Eta"
                + "</companyName><isInactive>true</isInactive><email>e@eta.example</email><customFieldList>" + tier + "<customField"
                + " internalId=\"102\" xsiType=\"StringCustomFieldRef\"><value>X1</value></customField></customFieldList></record>"
                + "<savedSearch internalId=\"601\" searchType=\"customer\" name=\"Inactive\" columns=\"internalId,email,companyName,"
                + "balance,custentity_tier,custentity_oldcode\"><basic><isInactive><searchValue>true</searchValue></isInactive></basic>"
                + "</savedSearch></seed>");
            RequestContext2 ctx = generate(service, "Inactive customers", "5");
            ItemFields out = ctx.getOutputItem();
            Path file = dir.resolve("Inactive_customers.rsd");
            assertEquals("success", out.getValue("result"));
            assertEquals(file.toString(), out.getValue("schemafile"));
            assertEquals("Schema: Inactive_customers.rsd", ctx.getMessages().lastElement()[0]);
            assertEquals("4", out.getValue("columns"));
            String text = Files.readString(file);
            for (String column : new String[] { "companyname", "email", "internalid_internalid", "101", "102" }) {
                assertTrue(text.contains("<attr name='" + column + "'"), column);
            }
            assertTrue(text.contains("<attr name='balance' xs:type='double'") && text.contains("value='601'"));

            out = generate(service, "First two", "2").getOutputItem();
            assertEquals("3", out.getValue("columns"));
            text = Files.readString(dir.resolve("First_two.rsd"));
            assertTrue(text.contains("<attr name='101'") && !text.contains("'email'") && !text.contains("'102'"));
        } finally {
            service.stop();
        }
    }
}
