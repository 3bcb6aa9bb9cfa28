package AlneLin;

/**
 * One expression of a parsed statement: a column name, or, through FormulaFunction, a function
 * call. The select list, function arguments and the column side of a criterion are held this way.
 */
public class QueryExpression {
    /** The column or function name as written, without [ ] or " quotes. */
    public String name;
    /** The alias given in the select list; "" when there is none, never null. */
    public String alias = "";
    /** The table the expression belongs to; "" when not given. */
    public String tableName = "";
    /** The type name of the expression; "" when not known. */
    public String dataType = "";
    public ExpressionType expressionType = ExpressionType.Column;

    public QueryExpression(String name) {
        this.name = name;
    }

    /**
     * A new expression with the same values.
     */
    public QueryExpression copy() {
        QueryExpression e = new QueryExpression(this.name);
        e.alias = this.alias;
        e.tableName = this.tableName;
        e.dataType = this.dataType;
        e.expressionType = this.expressionType;
        return e;
    }
}
