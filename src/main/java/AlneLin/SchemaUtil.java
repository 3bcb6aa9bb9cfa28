package AlneLin;

/**
 * Opens the DataConnector of GetTablesOperation.
 */
public class SchemaUtil {
    /**
     * A connector on the settings of connection, written name=value;name=value; it is not yet
     * connected.
     */
    public static DataConnector openConnector(String connection, RequestContext2 ctx) {
        ItemFields settings = ctx.createItemFields();
        for (String part : StringUtils.split(connection, ";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                settings.setValue(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return new DataConnector(settings, null);
    }

    /** A connector on the connection of ctx, already connected. */
    public static DataConnector getConnector(RequestContext2 ctx) {
        return new DataConnector(ctx.getDocument().getTemplate("_connection"), ctx);
    }
}
