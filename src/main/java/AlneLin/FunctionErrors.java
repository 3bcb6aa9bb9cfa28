package AlneLin;

import java.text.MessageFormat;

/**
 * Builds the errors of script functions; the code is the function's name. The caller throws them.
 */
public class FunctionErrors {
    public static SearchException create(String fn, String msg) {
        return new SearchException(fn, msg);
    }

    /** With arguments, msg is a java.text.MessageFormat pattern filled with them. */
    public static SearchException create(String fn, String msg, Object[] args) {
        if (args == null || args.length == 0) {
            return create(fn, msg);
        }
        return create(fn, MessageFormat.format(msg, args));
    }
}
