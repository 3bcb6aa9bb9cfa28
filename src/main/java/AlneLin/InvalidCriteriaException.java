package AlneLin;

/**
 * A request whose inputs or criteria cannot be used.
 */
public class InvalidCriteriaException extends SearchException {
    public InvalidCriteriaException(String message) {
        super("InvalidCriteria", message);
    }
}
