package AlneLin;

/**
 * The item element of a SequenceCodec: any element, kept raw.
 */
class ItemElement extends Asn1Element {
}
