import AlneLin.ItemFields;
import AlneLin.RecordResultSink;
import AlneLin.RequestContext2;
import AlneLin.SqlExecuteRequest;
import AlneLin.SqlQueryRequest;
import java.nio.file.Files;

/**
 * Example: runs a SELECT with a WHERE against the running NetSuite stand-in and prints the rows;
 * without a query argument it then INSERTs a customer, UPDATEs it, SELECTs it and DELETEs it.
 * Arguments: the stand-in's URL and trust store (both printed when it starts), then optionally the
 * query; @name is its parameter.
 */
public class Select {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp <classes and jars> examples/Select.java <webservicesurl> <trust store> [query]");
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

        run(ctx, new SqlQueryRequest(), args.length > 2 ? args[2]
            : "SELECT InternalId, EntityId, CompanyName, Balance FROM Customer WHERE CompanyName LIKE @name", "@name", "Acme%");
        if (args.length > 2) {
            return;
        }
        // INSERT prints the new record's netsuite:internalid; UPDATE and DELETE address it by that id.
        String id = run(ctx, new SqlExecuteRequest(), "INSERT INTO Customer (EntityId, CompanyName) VALUES ('C100', @name)", "@name", "Example Ltd");
        run(ctx, new SqlExecuteRequest(), "UPDATE Customer SET CompanyName = @name WHERE InternalId = @id", "@name", "Example Renamed", "@id", id);
        run(ctx, new SqlQueryRequest(), "SELECT InternalId, CompanyName FROM Customer WHERE InternalId = @id", "@id", id);
        run(ctx, new SqlExecuteRequest(), "DELETE FROM Customer WHERE InternalId = @id", "@id", id);
    }

    /** Runs query with its parameters (name, value pairs), prints each row and returns the last row's internal id. */
    static String run(RequestContext2 ctx, RecordResultSink op, String query, String... params) throws Exception {
        System.out.println("> " + query);
        ItemFields inputs = ctx.createItemFields();
        inputs.setValue("query", query);
        for (int i = 0; i < params.length; i += 2) {
            inputs.setValue(params[i], params[i + 1]);
        }
        inputs.setValue("connection", "");
        String[] id = { "" };
        ctx.execute(op, inputs, row -> {
            StringBuilder line = new StringBuilder();
            for (String n : row.getNames()) {
                line.append(line.length() > 0 ? ", " : "").append(n).append('=').append(row.getValue(n));
            }
            System.out.println(line);
            id[0] = row.getValue("internalid");
        });
        return id[0];
    }
}
