package AlneLin;

import java.util.Arrays;

/**
 * Reads DER elements (one-byte tags, short and long lengths) one after another from a byte array.
 */
final class DerReader {
    private final byte[] der;
    private int pos;
    private int tag;
    private int length;

    DerReader(byte[] der) {
        this(der, 0);
    }

    DerReader(byte[] der, int pos) {
        this.der = der;
        this.pos = pos;
    }

    /** Bytes the header at the reading position takes, or 0 while they have not all arrived. */
    int headerSize() {
        if (pos + 2 > der.length)
            return 0;
        int first = der[pos + 1] & 0xff;
        int n = first < 0x80 ? 2 : 2 + (first & 0x7f);
        return pos + n > der.length ? 0 : n;
    }

    /** Reads a tag and length and stays at the start of the content. */
    void readHeader() {
        if (headerSize() == 0)
            throw new Asn1Exception(446, "Error decoding: element header is cut short.");
        tag = der[pos++] & 0xff;
        int first = der[pos++] & 0xff;
        if (first < 0x80) {
            length = first;
            return;
        }
        int n = first & 0x7f;
        if (n == 0 || n > 4)
            throw new Asn1Exception(446, "Error decoding: unsupported length form.");
        length = 0;
        for (int i = 0; i < n; i++)
            length = length << 8 | der[pos++] & 0xff;
        if (length < 0)
            throw new Asn1Exception(446, "Error decoding: length too large.");
    }

    /** Reads one whole element and returns its content. */
    byte[] readValue() {
        readHeader();
        if (pos + length > der.length)
            throw new Asn1Exception(446, "Error decoding: element content is cut short.");
        byte[] v = Arrays.copyOfRange(der, pos, pos + length);
        pos += length;
        return v;
    }

    /** The tag of the element last read. */
    int lastTag() {
        return tag;
    }

    /** Skips one whole element. */
    void skipElement() {
        readValue();
    }

    /** Content length of the element last read. */
    int length() {
        return length;
    }

    int position() {
        return pos;
    }
}
