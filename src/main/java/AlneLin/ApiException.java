package AlneLin;

/**
 * The error of a library call, with its numeric code.
 */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        this.code = cause instanceof ApiException ? ((ApiException) cause).code : 0;
    }

    public int getCode() {
        return code;
    }
}
