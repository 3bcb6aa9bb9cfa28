/*
 * Encodes text in a charset named by the caller, turning an unknown charset name into
 * ArchiveException code 199 instead of the library's checked exception.
 */
package AlneLin;

import java.io.UnsupportedEncodingException;

/**
 * Text to bytes in a named charset.
 */
class EncodingUtil {
    static byte[] toBytes(String s, String charset) throws ArchiveException {
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            throw new ArchiveException(199, "Unsupported encoding " + charset + ".");
        }
    }
}
