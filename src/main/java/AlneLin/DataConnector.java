package AlneLin;

import java.util.Vector;

/**
 * A connection on which the schema is listed: either opened on a connection string (connect makes
 * a root context from its settings) or the context of the caller, already connected.
 */
public class DataConnector {
    private final ItemFields settings;
    private RequestContext2 context;

    DataConnector(ItemFields settings, RequestContext2 context) {
        this.settings = settings;
        this.context = context;
    }

    /** The connection settings; a ConnectorConfigurator may change them before connect. */
    public ItemFields getSettings() {
        return settings;
    }

    /** Makes a root context on the settings. */
    public void connect() throws Exception {
        context = new RequestContext2(settings);
    }

    /** Drops the context; the connector lists nothing until it connects again. */
    public void disconnect() throws Exception {
        context = null;
    }

    /**
     * The tables (the catalogue rows that are not hidden) whose name matches pattern, every table
     * when it is null; no views. The two flags are not used.
     */
    public ItemFields[] getSchemaItems(SchemaObjectType type, String pattern, boolean unused1, boolean unused2) throws Exception {
        if (context == null) {
            throw new SearchException("gettables", "The connector is not connected.");
        }
        Vector<ItemFields> items = new Vector<ItemFields>();
        if (type == SchemaObjectType.ST_TABLE) {
            for (ItemFields row : TableSearchRequest.listTables(context, pattern)) {
                if (!StringUtils.toBoolean(row.getValue("ishidden"), true)) {
                    items.add(row);
                }
            }
        }
        return items.toArray(new ItemFields[0]);
    }
}
