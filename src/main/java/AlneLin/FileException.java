package AlneLin;

/**
 * The error of a file or key read, with its numeric code.
 */
public class FileException extends RuntimeException {
    private final int code;

    public FileException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
