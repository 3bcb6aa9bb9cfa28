package AlneLin;

class ChunkEncoder extends EncodedMessage {
  FieldCodec headerStream =
    new FieldCodec();
  FieldCodec bodyStream =
    new FieldCodec();

  public ChunkEncoder() {
    tag = 0x30;
  }

  @Override
  public void writeTo(EncodingBuffer out) 
    {
    EncodingBuffer os =
      new EncodingBuffer();
    headerStream.writeTo(os);
    bodyStream.writeTo(os);
    // The tag is the last byte, after header and body. The whole encoding is written to out in one
    // call.
    os.writeByte(tag);
    out.write(os.toByteArray());
  }
  @Override
  protected int readFrom(byte[] buf, int pos) 
    {
    // Returns the position reached if a part is incomplete. The trailer is read only once both
    // parts are complete.
    pos = headerStream.readFrom(buf, pos);
    if (!headerStream.complete) {
      return pos;
    }
    pos = bodyStream.readFrom(buf, pos);
    if (!bodyStream.complete) {
      return pos;
    }
    return readTrailer(buf, pos);
  }
}
