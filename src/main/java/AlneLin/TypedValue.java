package AlneLin;

/**
 * A value written and read as one element under its type tag.
 */
abstract class TypedValue {
    byte typeTag;

    public abstract void write(ValueStream out) throws Asn1Exception;

    public abstract void read(ValueStream in) throws Asn1Exception;

    /** Checks that the element just read had this value's type tag. */
    void finishRead(ValueStream in) throws Asn1Exception {
        if (in.lastTag() != (typeTag & 0xff))
            throw new Asn1Exception(222, "Unexpected tag " + in.lastTag() + ", expected " + (typeTag & 0xff) + ".");
    }
}
