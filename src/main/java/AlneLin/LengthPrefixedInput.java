/*
 * Reads one length-prefixed byte string per readBytes call from a stream or byte array, failing
 * with EOFException when the source ends early.
 */
package AlneLin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads length-prefixed byte strings: a big-endian 32-bit length, then that many bytes.
 */
class LengthPrefixedInput extends DataInputStream {
    LengthPrefixedInput(InputStream in) {
        super(in);
    }

    LengthPrefixedInput(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    byte[] readBytes() throws IOException {
        int n = readInt();
        byte[] b = readNBytes(n);
        // readNBytes returns a shorter array when the source ends before n bytes.
        if (b.length != n)
            throw new EOFException();
        return b;
    }
}
