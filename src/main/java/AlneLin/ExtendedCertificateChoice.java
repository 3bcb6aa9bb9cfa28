/*
 * Encodes or decodes an ASN.1 choice between a certificate sequence and a tagged extended
 * certificate. decode picks the alternative from the first tag byte, hands the bytes to that
 * element and copies its length, content offset and finished flag. decode may be called again as
 * more bytes arrive, so the choice is kept between calls.
 */
package AlneLin;

class ExtendedCertificateChoice extends Asn1Element
{
	CertificateElement sequenceChoice;
	ExtendedCertificateElement taggedChoice;
	private boolean chosen;
	
	public ExtendedCertificateChoice()
	{
		sequenceChoice = null;
		taggedChoice = null;
		chosen = false;
	}

        /**
         * @brief Encode the contents of the ECCOS
         */
	@Override
	public void encode(EncodeBuffer b) throws Asn1Exception
	{
		if ((sequenceChoice == null) && (taggedChoice == null))
			throw new Asn1Exception(226, "None of the choices were specified in " + "ExtendedCertificateOrCertificate.");
		
		// If both alternatives were set, only the sequence is written.
		if (sequenceChoice != null)
			sequenceChoice.encode(b);
		else if (taggedChoice != null)
			taggedChoice.encode(b);
	}

        /**
         * @brief Parse the ExtendedCertificateChoice
         */
	@Override
	public int decode(byte[] b, int offset)
	{
		if (finished)
			return offset;
		// The chosen flag keeps a resumed decode from reading the tag again once the alternative
		// is picked.
		if (!chosen)
		{
			// With no byte available yet, returns the offset unchanged so the caller can retry
			// with more data.
			if (offset >= b.length)
				return offset;
			else if (tagAt(b, offset) == 160)
			{
				taggedChoice = new ExtendedCertificateElement();
				chosen = true;
			}
			else if (tagAt(b, offset) == 48)
			{
				sequenceChoice = new CertificateElement();
				chosen = true;
			}
			else
			{
				throw new Asn1Exception(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
			}
		}
		if (taggedChoice != null)
		{
			offset = taggedChoice.decode(b, offset);
                        
			// Copies the chosen element's state so callers read this choice as if it were the
			// decoded element.
			encodedLength = taggedChoice.encodedLength;
                        contentOffset = taggedChoice.contentOffset;
                        finished = taggedChoice.finished;
		}
		else if (sequenceChoice != null)
		{
                        offset = sequenceChoice.decode(b, offset);

                        encodedLength = sequenceChoice.encodedLength;
                        contentOffset = sequenceChoice.contentOffset;
                        finished = sequenceChoice.finished;
		}
		return offset;
	}
}
