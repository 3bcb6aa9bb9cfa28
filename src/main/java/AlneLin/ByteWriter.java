/*
 * Buffers bytes in memory; ints go out as four bytes, high byte first.
 */
package AlneLin;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes and big-endian ints.
 */
class ByteWriter extends ByteArrayOutputStream {
    /**
     * Each write keeps only its low eight bits, so every shift picks one byte.
     */
    void writeInt(int v) {
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }
}
