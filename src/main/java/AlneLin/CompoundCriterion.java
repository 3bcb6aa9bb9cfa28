package AlneLin;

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
}
