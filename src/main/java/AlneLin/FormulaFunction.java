/*
 * Represents a function call in a query expression tree; its arguments can be nested functions,
 * other expressions or literal tokens. toExpressionString renders the call as text, recursing into
 * nested functions. getChildExpressions returns the non-literal arguments, and toKeyString builds
 * a key from the function name and its non-literal arguments.
 */
package AlneLin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FormulaFunction extends QueryExpression {
    /**
     * Holds FormulaFunction, QueryExpression or LiteralToken objects; any other type fails the
     * LiteralToken cast in the rendering loop.
     */
    public Vector arguments = new Vector();
    /**
     * Reused by every toExpressionString call on this instance; nested arguments render through
     * their own buffers.
     */
    private StringBuffer buffer = new StringBuffer();

    public FormulaFunction(String name) {
        super(name);
        this.expressionType = ExpressionType.Formula;
    }

    /**
     * @see QueryExpression#copy()
     */
    @Override
    public QueryExpression copy() {
        FormulaFunction f = new FormulaFunction("");
        f.alias = this.alias;
        f.name = this.name;
        f.tableName = this.tableName;
        f.dataType = this.dataType;
        // The argument list is a new Vector holding the same argument objects, so the original and
        // the copy share the arguments themselves.
        f.arguments = new Vector(this.arguments);
        f.expressionType = ExpressionType.Formula;
        return f;
    }

    public String toExpressionString() {
        buffer.setLength(0);
        buffer.append(this.name);
        buffer.append("(");

        // CAST expects three arguments: the expression, the target type and a length, where "-1"
        // means no length. For example, (price, DECIMAL, 10) gives CAST(price AS DECIMAL(10)).
        if (name.equalsIgnoreCase("CAST")) {
            final QueryExpression e = (QueryExpression) this.arguments.get(0);
            if (e instanceof FormulaFunction) {
                buffer.append(((FormulaFunction) e).toExpressionString());
            } else {
                buffer.append(e.name);
            }
            buffer.append(" AS ").append(arguments.get(1));
            if (!arguments.get(2).equals("-1")) {
                buffer.append("(").append(arguments.get(2)).append(")");
            }
        } else {
            for (int x = 0; x < arguments.size(); x++) {
                if (x > 0) {
                    buffer.append(",");
                }

                Object a = arguments.get(x);

                if (a instanceof FormulaFunction) {
                    FormulaFunction arg = (FormulaFunction) a;
                    buffer.append(arg.toExpressionString());
                } else if (a instanceof QueryExpression) {
                    QueryExpression arg = (QueryExpression) a;
                    buffer.append(arg.name);
                } else {
                    LiteralToken arg = (LiteralToken) a;
                    // String literals are single-quoted and unquoted strings are written raw;
                    // other literals are double-quoted only when flagged as quoted.
                    if (arg.literalType == LiteralType.Str) {
                        buffer.append("\'" + arg.text + "\'");
                    } else if (arg.literalType == LiteralType.UnquotedStr) {
                        buffer.append(arg.text);
                    } else {
                        if (arg.quoted) {
                            buffer.append("\"" + arg.text + "\"");
                        } else {
                            buffer.append(arg.text);
                        }
                    }
                }
            }
        }
        buffer.append(")");

        return buffer.toString();
    }

    public List<QueryExpression> getChildExpressions() {
        final List<QueryExpression> children = new ArrayList<QueryExpression>();
        for (final Object o : this.arguments) {
            if (o instanceof QueryExpression) {
                children.add((QueryExpression) o);
            }
        }
        return children;
    }

    /**
     * Literal arguments are skipped, so UPPER(LOWER(a), 'x') yields UPPER_LOWER_a, and calls that
     * differ only in their literals share a key.
     */
    public static String toKeyString(FormulaFunction function) {
        final StringBuffer keyBuffer = new StringBuffer();
        keyBuffer.append(function.name);
        for (int x = 0; x < function.arguments.size(); x++) {
            Object arg = function.arguments.get(x);
            if (arg instanceof FormulaFunction) {
                keyBuffer.append("_" + toKeyString((FormulaFunction) arg));
            } else if (arg instanceof QueryExpression) {
                keyBuffer.append("_" + ((QueryExpression) arg).name);
            }
        }
        return keyBuffer.toString();
    }
}
