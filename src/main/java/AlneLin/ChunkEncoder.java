/*
 * Writes and reads a tagged structure made of two FieldCodec parts, header then body. encode
 * builds both parts into a fresh buffer, wraps them with the tag and copies the result out. parse
 * decodes them in that same order.
 */
package AlneLin;

class ChunkEncoder extends Asn1Element {
  FieldCodec headerStream =
    new FieldCodec();
  FieldCodec bodyStream =
    new FieldCodec();

  public ChunkEncoder() {
    tag = 0x30;
  }

  @Override
  public void encode(EncodeBuffer out) 
    {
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
    // An unfinished header returns the position reached so far without touching the body;
    // completeParse runs only after both parts finish.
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
