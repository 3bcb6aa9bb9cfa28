package AlneLin;

/**
 * Carries an ApiException out of methods that declare no exceptions.
 */
public class ApiRuntimeException extends RuntimeException {
    public ApiRuntimeException(ApiException cause) {
        super(cause.getMessage(), cause);
    }
}
