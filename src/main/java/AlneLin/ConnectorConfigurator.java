package AlneLin;

/**
 * Set up by the caller of GetTablesOperation.getTables: configures a connector that was opened on
 * a connection string before it connects.
 */
public interface ConnectorConfigurator {
    void configure(DataConnector connector) throws Exception;
}
