package AlneLin;

/**
 * The optional element of a SequenceCodec: any element, kept raw; absent until set present.
 */
class OptionalElement extends Asn1Element {
    private boolean present;

    boolean isPresent() {
        return present;
    }

    void setPresent(boolean present) {
        this.present = present;
    }
}
