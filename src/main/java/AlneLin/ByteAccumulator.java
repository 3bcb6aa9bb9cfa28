package AlneLin;

import java.nio.charset.StandardCharsets;

/**
 * A growing byte buffer.
 */
public class ByteAccumulator extends java.io.ByteArrayOutputStream {
    public void append(byte[] b, int off, int len) {
        write(b, off, len);
    }

    public String getText() {
        return new String(buf, 0, count, StandardCharsets.UTF_8);
    }
}
