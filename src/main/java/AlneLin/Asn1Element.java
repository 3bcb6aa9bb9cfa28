package AlneLin;

import java.util.Arrays;

/**
 * A DER element that decodes as its bytes arrive. decode is called again with the bytes received
 * so far (offsets stay absolute) and the position it last returned, until finished. A tag of -1
 * takes any tag and holds the one read. Subclasses read their content in parse; by default the
 * raw content is kept in value.
 */
class Asn1Element {
    int tag = -1;
    /** Bytes of the whole element, header included. */
    int encodedLength;
    int contentOffset;
    boolean finished;
    byte[] value;

    private boolean headerRead;
    private int contentEnd;

    public int decode(byte[] b, int off) {
        if (finished)
            return off;
        if (!headerRead) {
            DerReader r = new DerReader(b, off);
            if (r.headerSize() == 0)
                return off;
            r.readHeader();
            if (tag != -1 && r.lastTag() != tag)
                throw new Asn1Exception(222, "Unexpected tag " + r.lastTag() + ", expected " + tag + ".");
            tag = r.lastTag();
            contentOffset = r.position();
            contentEnd = contentOffset + r.length();
            encodedLength = contentEnd - off;
            headerRead = true;
            off = contentOffset;
        }
        // parse sees the bytes up to this element's content end only.
        off = parse(b.length > contentEnd ? Arrays.copyOf(b, contentEnd) : b, off);
        if (off == contentEnd)
            finished = true;
        return off;
    }

    /** Reads the content from off; returns the position reached. */
    protected int parse(byte[] b, int off) {
        if (b.length < contentEnd)
            return off;
        value = Arrays.copyOfRange(b, contentOffset, contentEnd);
        return contentEnd;
    }

    /** Ends parse: finished once off is at the content end. */
    int completeParse(byte[] b, int off) {
        if (off > contentEnd)
            throw new Asn1Exception(446, "Error decoding: content runs past its length.");
        if (off == contentEnd)
            finished = true;
        return off;
    }

    int tagAt(byte[] b, int off) {
        return b[off] & 0xff;
    }

    /** Writes tag, DER length and value. */
    public void encode(EncodeBuffer b) {
        if (tag < 0)
            throw new Asn1Exception(226, "No tag set to encode.");
        byte[] v = value == null ? new byte[0] : value;
        b.writeHeader(tag, v.length);
        b.write(v);
    }
}
