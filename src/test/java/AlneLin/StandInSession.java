package AlneLin;

import java.util.ArrayList;
import java.util.List;

/** What the service tests share: the stand-in's connection settings, running an operation, reading rows. */
final class StandInSession {
    private StandInSession() {
    }

    /** The seeded user's connection settings for the stand-in at url, plus name/value pairs. */
    static ItemFields settings(String url, String... more) {
        ItemFields connection = new ItemFields();
        String[] values = {"webservicesurl", url, "version", "2013_1", "account", "TSTDRV1",
            "email", "tester@example.com", "password", "Secret-1", "role", "3"};
        for (int i = 0; i < values.length; i += 2) {
            connection.setValue(values[i], values[i + 1]);
        }
        for (int i = 0; i < more.length; i += 2) {
            connection.setValue(more[i], more[i + 1]);
        }
        return connection;
    }

    /** Runs op with the connection settings plus name/value inputs ("name#" appends); returns the pushed rows. */
    static List<ItemFields> run(RequestContext2 ctx, RecordResultSink op, String... inputs) throws SearchException {
        ItemFields params = ctx.createItemFields();
        ConnectionUtil.applyConnection(ctx, params);
        for (int i = 0; i < inputs.length; i += 2) {
            params.setValue(inputs[i], inputs[i + 1]);
        }
        List<ItemFields> rows = new ArrayList<ItemFields>();
        ctx.execute(op, params, rows::add);
        return rows;
    }

    /** Runs query through op with the inputs query, connection ("") and the @name, value pairs; returns the pushed rows. */
    static List<ItemFields> sql(RequestContext2 ctx, RecordResultSink op, String query, String... params) throws SearchException {
        ItemFields in = ctx.createItemFields();
        in.setValue("query", query);
        in.setValue("connection", "");
        for (int i = 0; i < params.length; i += 2) {
            in.setValue(params[i], params[i + 1]);
        }
        List<ItemFields> rows = new ArrayList<ItemFields>();
        ctx.execute(op, in, rows::add);
        return rows;
    }

    static List<String> values(List<ItemFields> rows, String name) {
        List<String> found = new ArrayList<String>();
        rows.forEach(r -> found.add(r.getValue(name)));
        return found;
    }
}
