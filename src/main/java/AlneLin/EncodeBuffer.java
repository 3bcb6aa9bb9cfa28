package AlneLin;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER output.
 */
class EncodeBuffer extends ByteArrayOutputStream {

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    /** Writes a one-byte tag and a DER length. */
    void writeHeader(int tag, int length) {
        write(tag);
        if (length < 0x80) {
            write(length);
            return;
        }
        int n = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
        write(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            write(length >>> (8 * i));
    }

    /** Replaces the content by one element: tag, DER length, content. */
    void wrapWithTag(int tag) {
        byte[] content = toByteArray();
        reset();
        writeHeader(tag, content.length);
        write(content);
    }
}
