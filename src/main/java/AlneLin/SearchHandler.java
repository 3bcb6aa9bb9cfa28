package AlneLin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes the "_query" values of a statement that every NetSuite operation reads: the row limit,
 * the table and the SELECT text of the bulk forms. NetsuiteSearchBuilder adds the search values.
 */
public class SearchHandler {
    /** The names of the values, in the order they are computed; a new list each call. */
    public List<String> getSupportedFields() {
        return new ArrayList<String>(Arrays.asList("limit", "table", "INSERTSELECT", "UPDATESELECT", "DELETESELECT"));
    }

    /** The value of name for the statement of context; "" for a name it does not know. */
    public String getFieldValue(String name, RequestContext3 context) throws SearchException {
        SqlStatement statement = context.statement;
        if (name.equalsIgnoreCase("limit")) {
            return statement.limit < 0 ? "" : "" + statement.limit;
        } else if (name.equalsIgnoreCase("table")) {
            return statement.table;
        } else if (name.equalsIgnoreCase("INSERTSELECT")) {
            return bulkSelect(statement, SqlStatement.Kind.INSERT);
        } else if (name.equalsIgnoreCase("UPDATESELECT")) {
            return bulkSelect(statement, SqlStatement.Kind.UPDATE);
        } else if (name.equalsIgnoreCase("DELETESELECT")) {
            return bulkSelect(statement, SqlStatement.Kind.DELETE);
        }
        return "";
    }

    private static String bulkSelect(SqlStatement statement, SqlStatement.Kind kind) {
        return statement.kind == kind && statement.bulkSelect != null ? statement.bulkSelect : "";
    }
}
