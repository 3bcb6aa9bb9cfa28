package AlneLin;

/**
 * The error of a request: a code (a NetSuite fault code, "500", or the operation's own) and its message.
 */
public class SearchException extends Exception {
    private final String code;

    public SearchException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
