package AlneLin;

/**
 * The kinds of schema object a DataConnector lists.
 */
public enum SchemaObjectType {
    ST_TABLE, ST_VIEW
}
