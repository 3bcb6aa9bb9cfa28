package AlneLin;

/**
 * A field of a TwoPartCodec: any element, kept raw.
 */
class ElementField extends Asn1Element {
}
