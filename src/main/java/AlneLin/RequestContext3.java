package AlneLin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * What a SearchHandler computes the "_query" values from: the parsed statement, its parameter
 * values, the column rows of its table and the connection settings.
 */
public class RequestContext3 {
    /** The column rows of the table (the column listing). */
    public List fields = new ArrayList();
    /** The parsed statement; never null. */
    public SqlStatement statement;
    /** The ParamValue of each statement parameter. */
    public List parameters;
    /** The connection settings ("_connection"). */
    public ItemFields properties;
    private final RequestContext2 context;
    private ItemFields table;

    public RequestContext3(RequestContext2 ctx, SqlStatement statement, List parameters) {
        this.context = ctx;
        this.statement = statement;
        this.parameters = parameters;
        this.properties = ctx.getDocument().getTemplate("_connection");
    }

    /**
     * The catalogue row of the statement's table; when load is true and it is not yet known, it is
     * looked up once through TableSearchRequest. InvalidCriteriaException when no table matches.
     */
    public ItemFields getTable(boolean load) throws SearchException {
        if (table == null && load) {
            Vector<ItemFields> rows = TableSearchRequest.listTables(context, statement.table);
            if (rows.size() != 1) {
                throw new InvalidCriteriaException("Unable to find a table that matches " + statement.table + ".");
            }
            table = rows.elementAt(0);
        }
        return table;
    }
}
