package AlneLin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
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
        List<SimpleCriterion> terms = new ArrayList<SimpleCriterion>();
        SqlQueryRequest.leaves(this, terms);
        Set<String> names = new HashSet<String>();
        terms.forEach(t -> names.add(t.column.name.toLowerCase()));
        names.removeAll(Arrays.asList(SqlQueryRequest.TABLE_INPUTS));
        return operator == LogicalOperator.Or && names.size() > 1;
    }
}
