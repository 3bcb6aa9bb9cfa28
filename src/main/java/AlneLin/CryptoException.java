package AlneLin;

/**
 * The error of a cipher, cipher setting or key, with its numeric code.
 */
public class CryptoException extends RuntimeException {
    private final int code;

    public CryptoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
