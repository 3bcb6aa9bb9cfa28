package AlneLin;

/**
 * Parses the numeric arguments of script functions.
 */
public class NumericArguments {
    /** Parses s (trimmed) into out[0]; false on null or text that is not a number. */
    public static boolean tryParse(String s, double[] out) {
        if (s == null) {
            return false;
        }
        try {
            out[0] = Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Always throws: the value given to function fn is not a number. */
    public static void reportInvalid(String fn, String value) throws SearchException {
        throw FunctionErrors.create(fn, "The argument {0} is not a valid number.", new Object[] {"\"" + value + "\""});
    }
}
