package AlneLin;

import java.io.IOException;

/**
 * The error of an archive write, with its numeric code in the message.
 */
public class ArchiveException extends IOException {
    public ArchiveException(int code, String message) {
        super(message + " (" + code + ")");
    }
}
