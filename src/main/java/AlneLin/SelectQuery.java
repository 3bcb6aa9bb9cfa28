package AlneLin;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SELECT on a NetSuite table: the select list, the table, the WHERE condition and the
 * row limit.
 */
public class SelectQuery {
    /** *, columns, and function calls (FormulaFunction), in the order written. */
    public List<QueryExpression> expressions = new ArrayList<QueryExpression>();
    /** The WHERE condition; null when there is none. */
    public Criterion where;
    public String table;
    /** TOP n or LIMIT n (the smaller when both are given); -1 when there is none. */
    public int limit = -1;
}
