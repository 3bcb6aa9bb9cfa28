/*
 * A single string value held as a tagged element: write encodes the text with StringEncoding under
 * typeTag, and read decodes the next bytes back and then calls finishRead.
 */
package AlneLin;

class StringTypedValue extends TypedValue {
    String value = "";

    public StringTypedValue() {
        typeTag = 19;
    }

    public StringTypedValue(String value) {
        typeTag = 19;
        this.value = value;
    }

    @Override
    public void write(ValueStream out) throws Asn1Exception {
        out.writeTagged(StringEncoding.encode(value), typeTag);
    }

    @Override
    public void read(ValueStream in) throws Asn1Exception {
        value = StringEncoding.decode(in.readBytes());
        finishRead(in);
    }
}
