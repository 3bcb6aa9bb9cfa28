package AlneLin;

class ChunkWriter extends EncodedMessage {
  HeaderCodec headerStream =
    new HeaderCodec();
  BodyCodec bodyStream =
    new BodyCodec();

  public ChunkWriter() {
    // The tag is set, but writeTo ends with writeEnd and does not write it.
    tag = 0x30;
  }
  @Override
  public void writeTo(EncodingBuffer out) throws ResponseException
    {
    EncodingBuffer os =
      new EncodingBuffer();
    headerStream.writeTo(os);
    bodyStream.writeTo(os);
    os.writeEnd();
    out.write(os.toByteArray());
  }
  @Override
  protected int readFrom(byte[] buf, int pos)
    {
    // Returns early on an incomplete header or body. The trailer is read only after both are
    // complete.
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
