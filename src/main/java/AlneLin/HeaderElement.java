package AlneLin;

/**
 * The header element of a SequenceCodec: any element, kept raw.
 */
class HeaderElement extends Asn1Element {
}
