package AlneLin;

/**
 * The body part of a ChunkWriter: any element, kept raw.
 */
class BodyCodec extends Asn1Element {
}
