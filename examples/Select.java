import AlneLin.ItemFields;
import AlneLin.RequestContext2;
import AlneLin.SqlQueryRequest;
import java.nio.file.Files;

/**
 * Example: runs a SELECT with a WHERE against the running NetSuite stand-in and prints the rows.
 * Arguments: the stand-in's URL and trust store (both printed when it starts), then optionally the
 * query; @name is its parameter.
 */
public class Select {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes examples/Select.java <webservicesurl> <trust store> [query]");
            System.exit(2);
        }
        System.setProperty("javax.net.ssl.trustStore", args[1]);
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        ItemFields connection = new ItemFields();
        connection.setValue("webservicesurl", args[0]);
        connection.setValue("version", "2013_1");
        connection.setValue("account", "TSTDRV1");
        connection.setValue("email", "tester@example.com");
        connection.setValue("password", "Secret-1");
        connection.setValue("role", "3");
        connection.setValue("netsuitemetadatafolder", Files.createTempDirectory("netsuite-metadata").toString());
        RequestContext2 ctx = new RequestContext2(connection);

        ItemFields inputs = ctx.createItemFields();
        inputs.setValue("query", args.length > 2 ? args[2]
            : "SELECT InternalId, EntityId, CompanyName, Balance FROM Customer WHERE CompanyName LIKE @name");
        inputs.setValue("@name", "Acme%");
        inputs.setValue("connection", "");
        ctx.execute(new SqlQueryRequest(), inputs, row -> {
            StringBuilder line = new StringBuilder();
            for (String name : row.getNames()) {
                line.append(line.length() > 0 ? ", " : "").append(name).append('=').append(row.getValue(name));
            }
            System.out.println(line);
        });
    }
}
