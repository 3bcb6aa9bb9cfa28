package AlneLin;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An input stream over a buffer that grows as chunks are appended; read returns -1 while it is
 * empty, and reads resume once more bytes are appended.
 */
class ChunkedInput extends ByteArrayInputStream {
    public ChunkedInput(byte[] initial) {
        super(initial);
    }

    /**
     * Copies len bytes from off to the end of the unread bytes.
     */
    public synchronized void append(byte[] b, int off, int len) throws IOException {
        byte[] next = java.util.Arrays.copyOfRange(buf, pos, count + len);
        System.arraycopy(b, off, next, count - pos, len);
        buf = next;
        pos = 0;
        mark = 0;
        count = next.length;
    }
}
