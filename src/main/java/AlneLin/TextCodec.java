package AlneLin;

import java.nio.charset.StandardCharsets;

/**
 * Turns response bytes into text.
 */
public class TextCodec {
    /** UTF-8; a leading byte-order mark is dropped. */
    public static String decode(byte[] data) {
        int off = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF ? 3 : 0;
        return new String(data, off, data.length - off, StandardCharsets.UTF_8);
    }
}
