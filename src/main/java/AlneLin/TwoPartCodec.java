/*
 * Encodes and decodes an element made of two fields. encode writes both into a separate buffer,
 * wraps it with the tag and writes the result. parse decodes the fields in order, returning early
 * with the position reached if a field is not finished, and otherwise calls completeParse.
 */
package AlneLin;

class TwoPartCodec extends Asn1Element {
    ElementField first = new ElementField();
    ElementField second = new ElementField();

    public TwoPartCodec() {
        tag = 48;
    }

    @Override
    public void encode(EncodeBuffer buf) throws ApiException {
        final EncodeBuffer content = new EncodeBuffer();
        first.encode(content);
        second.encode(content);
        content.wrapWithTag(tag);
        buf.write(content.toByteArray());
    }

    @Override
    protected int parse(byte[] buf, int pos) {
        final int afterFirst = first.decode(buf, pos);

        if (!first.finished) {
            return afterFirst;
        }

        final int afterSecond = second.decode(buf, afterFirst);

        if (!second.finished) {
            return afterSecond;
        }

        return completeParse(buf, afterSecond);
    }
}
