package AlneLin;

/**
 * A script function: takes its arguments as text and returns its result as text.
 */
public abstract class FunctionBase {
    public abstract String evaluate(String[] args) throws SearchException;
}
