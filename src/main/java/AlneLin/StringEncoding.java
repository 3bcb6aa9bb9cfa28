/*
 * Converts PrintableString text to and from ASCII bytes, using the US-ASCII charset both ways.
 */
package AlneLin;

import java.nio.charset.StandardCharsets;

/**
 * Text of PrintableString values (ASCII).
 */
final class StringEncoding {
    private StringEncoding() {
    }

    static byte[] encode(String s) {
        // Characters outside ASCII become "?" rather than raising an error.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static String decode(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }
}
