package AlneLin;

/**
 * A part of a ChunkEncoder: any element, kept raw.
 */
class FieldCodec extends Asn1Element {
}
