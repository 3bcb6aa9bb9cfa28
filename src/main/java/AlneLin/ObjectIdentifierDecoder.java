/*
 * Decodes the BER contents of an object identifier (tag 6) into dotted text, and writes it back
 * through the writer's object-id method.
 */
package AlneLin;

class ObjectIdentifierDecoder extends BerType
{
  String		oid;

  public ObjectIdentifierDecoder ()
  {
    tag = 6;
  }

  @Override
  public void writeTo(BerWriter dest)
    throws Asn1Exception
  {
    dest.writeObjectId(oid, tag);
  }

  @Override
  protected void decode() {
	    oid = formatOid(decodeSubIds());
  }
  
  /**
   * Reads base-128 subidentifiers into slots 1 and up, then splits slot 1 into the first two arcs:
   * a first value of 43 becomes 1 and 3, while 85 (80 or more) becomes 2 and 5.
   */
  private int[] decodeSubIds() throws Asn1Exception
  {
    final int MaxObjID = 255;
    final int subIds[] = new int[MaxObjID];
    int i = 1;

    if (length == 0)
      throw new Asn1Exception (446, "Error decoding.");

    for (int off = 0, rem = length; rem > 0;)
    {
      int id = 0;
      int b;

      // Each subidentifier continues while the high bit is set.
      do
      {
        if (rem == 0)
          throw new Asn1Exception (446, "Error decoding.");
        b = data[off++] & 0xff;

        // Rejects the value before the 7-bit shift if any of its top 7 bits is set, so a
        // subidentifier never overflows 32 bits.
        if ((id & 0xfe000000) != 0)
          throw new Asn1Exception (446, "Error decoding: subidentifier too loong.");

        id = (id << 7) + (b & ~0x80);
        rem--;
      }
      while ((b & 0x80) != 0);

      // Slot 0 is kept for the first arc, so at most 254 encoded subidentifiers fit.
      if (i == MaxObjID)
        throw new Asn1Exception (446, "Error decoding: MaxObjID value (" +
            MaxObjID + ") has been reached.");

      subIds[i++] = id;
    }

    final int elems[] = new int[i];
    System.arraycopy(subIds, 0, elems, 0, i);

    //decode first subidentifier
    final int id = elems[1];
    elems[0] = id < 80 ? id / 40 : 2;
    elems[1] = id < 80 ? id % 40 : id - 80;

    return elems;
  }
  private static String formatOid(int[] subIds)
  {
    final StringBuffer sb = new StringBuffer();
    for (int i = 0, len = subIds.length; i < len; i++)
    {
      sb.append(0xFFFFFFFFL & subIds[i]); //reverse int sign effect

      if (i < len - 1)
        sb.append('.');
    }
    return sb.toString();
  }
}
