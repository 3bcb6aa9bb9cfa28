/*
 * Writes and reads a tagged structure of a HeaderCodec part followed by a BodyCodec part. parse
 * stops at the first unfinished part and returns the position reached.
 */
package AlneLin;

class ChunkWriter extends Asn1Element {
  HeaderCodec headerStream =
    new HeaderCodec();
  BodyCodec bodyStream =
    new BodyCodec();

  public ChunkWriter() {
    tag = 0x30;
  }
  @Override
  public void encode(EncodeBuffer out) throws ResponseException
    {
    // Both parts go into a fresh buffer first so the tag wrap covers exactly the header followed
    // by the body.
    EncodeBuffer os =
      new EncodeBuffer();
    headerStream.encode(os);
    bodyStream.encode(os);
    os.wrapWithTag(tag);
    out.write(os.toByteArray());
  }
  @Override
  protected int parse(byte[] buf, int pos)
    {
    pos = headerStream.decode(buf, pos);
    if (!headerStream.finished) {
      return pos;
    }
    pos = bodyStream.decode(buf, pos);
    if (!bodyStream.finished) {
      return pos;
    }
    return completeParse(buf, pos);
  }
}
