package AlneLin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Two conditions joined by AND or OR. A chain such as a AND b AND c is nested to the left.
 */
public class CompoundCriterion extends Criterion {
    public Criterion left;
    public Criterion right;
    public LogicalOperator operator;

    public CompoundCriterion(Criterion left, LogicalOperator operator, Criterion right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    /**
     * True for an OR whose comparisons name more than one column, the inputs of the table
     * (SqlQueryRequest.TABLE_INPUTS) aside: NetSuite ANDs the criteria of a search, so such a
     * condition is checked on the rows.
     */
    public boolean isOrOfColumns() {
        Set<String> names = new HashSet<String>();
        addColumns(this, names);
        names.removeAll(Arrays.asList(SqlQueryRequest.TABLE_INPUTS));
        return operator == LogicalOperator.Or && names.size() > 1;
    }

    private static void addColumns(Criterion c, Set<String> names) {
        if (c instanceof CompoundCriterion) {
            addColumns(((CompoundCriterion) c).left, names);
            addColumns(((CompoundCriterion) c).right, names);
        } else if (c != null) {
            names.add(((SimpleCriterion) c).column.name.toLowerCase());
        }
    }
}
