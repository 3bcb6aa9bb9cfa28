package AlneLin;

/**
 * The error of an encoder or decoder, with its numeric code.
 */
public class CodecException extends Exception {
    private final int code;

    public CodecException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
