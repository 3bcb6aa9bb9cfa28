/*
 * Pushes a schema listing of tables, views or both to the request output, tagging each item with a
 * type of table or view. Every failure surfaces as a SearchException labeled gettables.
 */
package AlneLin;

public class GetTablesOperation {

    /**
     * Lists tables and/or views according to the "tableorview" input and pushes one output row per
     * item. A non-empty connection string opens a dedicated connector that this method connects and
     * later disconnects; otherwise the shared connector is used untouched.
     */
    public static void getTables(ConnectorConfigurator configurator, RequestContext2 ctx, String connection) throws SearchException {
        boolean disconnect = false;
        DataConnector connector = null;
        Exception err = null;
        try {
            if (connection != null && connection.length() > 0) {
                connector = SchemaUtil.openConnector(connection, ctx);
                configurator.configure(connector);
                connector.connect();
                disconnect = true;
            } else {
                // The shared connector is never disconnected here.
                connector = SchemaUtil.getConnector(ctx);
            }

            final String filterType = ctx.getInput("tableorview");

            // ALL runs both passes, tables first; any value other than TABLES, VIEWS or ALL pushes
            // nothing.
            if (filterType.equals("TABLES") || filterType.equals("ALL")) {
                final ItemFields[] fields = connector.getSchemaItems(SchemaObjectType.ST_TABLE, null, false, true);
                for (final ItemFields info : fields) {
                    // Each item is marked with its kind, copied into the current output item and
                    // pushed as one row.
                    info.setValue("type", "table");
                    StringUtils.copyInto(info, ctx.getOutputItem(), false);
                    ctx.pushOutput();
                }
            }

            if (filterType.equals("VIEWS") || filterType.equals("ALL")) {
                final ItemFields[] fields = connector.getSchemaItems(SchemaObjectType.ST_VIEW, null, false, true);
                for (final ItemFields info : fields) {
                    info.setValue("type", "view");
                    StringUtils.copyInto(info, ctx.getOutputItem(), false);
                    ctx.pushOutput();
                }
            }
        } catch (final Exception ex) {
            // When this throws, the finally block still disconnects, but any disconnect error is
            // dropped because control leaves before the check below.
            throw new SearchException("gettables", ex.getMessage());
        } finally {
            try {
                if (disconnect && connector != null) {
                    connector.disconnect();
                }
            } catch (final Exception t) {
                err = t;
            }
        }

        // A disconnect failure is reported only when the listing itself succeeded.
        if (err != null) {
            throw new SearchException("gettables", err.getMessage());
        }
    }
}
