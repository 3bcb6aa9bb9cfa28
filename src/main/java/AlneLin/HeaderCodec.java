package AlneLin;

/**
 * The header part of a ChunkWriter: any element, kept raw.
 */
class HeaderCodec extends Asn1Element {
}
