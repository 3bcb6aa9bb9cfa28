package AlneLin;

/**
 * A BER value: its tag and its content octets (data, from index 0, length bytes).
 */
abstract class BerType {
    int tag;
    int length;
    byte[] data;

    public abstract void writeTo(BerWriter dest) throws Asn1Exception;

    /** Reads the value from data and length. */
    protected abstract void decode();
}
