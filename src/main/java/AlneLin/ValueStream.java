package AlneLin;

/**
 * Writes tagged values, and reads them back from the bytes it was made with.
 */
class ValueStream extends EncodeBuffer {
    private final DerReader in;

    ValueStream() {
        this(new byte[0]);
    }

    ValueStream(byte[] data) {
        in = new DerReader(data);
    }

    void writeTagged(byte[] content, byte tag) {
        writeHeader(tag & 0xff, content.length);
        write(content);
    }

    /** Reads the next element and returns its content. */
    byte[] readBytes() throws Asn1Exception {
        return in.readValue();
    }

    /** The tag of the element last read. */
    int lastTag() {
        return in.lastTag();
    }
}
