package AlneLin;

/**
 * One comparison of a column with a value. The operator is one of =, &lt;&gt;, &lt;, &lt;=, &gt;,
 * &gt;=, LIKE, NOT LIKE, IS, IS NOT (!= is read as &lt;&gt;); IS [NOT] NULL has the value NULL.
 */
public class SimpleCriterion extends Criterion {
    public QueryExpression column;
    public String operator;
    public LiteralToken value;

    public SimpleCriterion(QueryExpression column, String operator, LiteralToken value) {
        this.column = column;
        this.operator = operator;
        this.value = value;
    }
}
