/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 48) made of a header, an item and an optional
 * element. Encoding writes the children into a separate buffer and wraps it in the sequence tag.
 * Parsing can resume: it returns early until each child is finished, and it decides once whether
 * the optional element is present.
 */
package AlneLin;

class SequenceCodec extends Asn1Element
{
	HeaderElement headerCode;
	ItemElement itemCoder;
	OptionalElement optionalCoder;
	private boolean optionalDecided;
	
	/**
	 * @brief Codes the ECSequence
	 */
	public SequenceCodec()
	{
		headerCode = new HeaderElement();
		itemCoder = new ItemElement();
		optionalCoder = new OptionalElement();
		optionalDecided = false;
		
		tag = 48;
	}
	
	/**
	 * @brief Encode the ECSequence
	 */
	@Override
	public void encode(EncodeBuffer b) throws Asn1Exception
	{
		// The children go into their own buffer so their whole content can be wrapped in the tag
		// before it is written out.
		EncodeBuffer buffer = new EncodeBuffer();
		headerCode.encode(buffer);
		itemCoder.encode(buffer);
		
		if(optionalCoder.isPresent())
			optionalCoder.encode(buffer);

		buffer.wrapWithTag(tag);

		b.write(buffer.toByteArray());
	}

	/**
	 * @brief Parse the ECSequence
	 */
	@Override
	protected int parse(byte b[],int offset)
	{
		offset = headerCode.decode(b,offset);
		if(!headerCode.finished)
			return offset;
		offset = itemCoder.decode(b,offset);
		if(!itemCoder.finished)
			return offset;
		// Decided once and kept across resumed calls; if no byte is available yet, the decision
		// waits for more data.
		if (!optionalDecided)
		{
			if (offset >= b.length)
				return offset;
		
			// The optional element is present only when the next tag is 2, the ASN.1 INTEGER tag.
			boolean optionalPresent = (tagAt(b, offset) == 2);
			optionalCoder.setPresent(optionalPresent);
			optionalDecided = true;
		}
		if (optionalCoder.isPresent())
			offset = optionalCoder.decode(b, offset);
		
		return completeParse(b,offset);
	}
}
