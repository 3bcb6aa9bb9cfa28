package AlneLin;

/**
 * The kind of a select expression: a plain column, or a function call (FormulaFunction).
 */
public enum ExpressionType {
    Column,
    Formula
}
