/*
 * Covers loading DSA and RSA public keys, coding object identifiers, and several ASN.1 element
 * codecs. Each codec is encoded into a buffer and decoded back, both from the full bytes and from
 * input that grows one byte per call, so resumable decoding is checked along with the bytes
 * produced. Error cases are checked by exception type and numeric code.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class KeyAndAsn1Test {
    private static final HexFormat HEX = HexFormat.of();

    /**
     * An element writes itself into an EncodeBuffer, which then yields the bytes.
     */
    private static byte[] encode(Asn1Element e) {
        EncodeBuffer b = new EncodeBuffer();
        e.encode(b);
        return b.toByteArray();
    }

    /** Decodes once with all bytes and once with the bytes arriving one at a time. */
    private static void decodeBothWays(Asn1Element whole, Asn1Element pieces, byte[] enc) {
        // Decoding all bytes at once must consume exactly the encoding and mark the element
        // finished.
        assertEquals(enc.length, whole.decode(enc, 0));
        assertTrue(whole.finished);
        int off = 0;
        // Each call gets a longer prefix and the offset the previous call returned, so the decoder
        // must carry on from that offset once more bytes arrive; n runs up to enc.length
        // inclusive, so the last call sees everything.
        for (int n = 0; n <= enc.length; n++)
            off = pieces.decode(Arrays.copyOf(enc, n), off);
        assertEquals(enc.length, off);
        assertTrue(pieces.finished);
    }

    private static void set(Asn1Element e, int tag, String hex) {
        // Gives an element its tag and content bytes directly, without going through encoding.
        e.tag = tag;
        e.value = HEX.parseHex(hex);
    }

    @Test
    void dsaKeyLoadsX509AndFlatForms() throws Exception {
        DSAPublicKey k = (DSAPublicKey) KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic();
        // getEncoded on a DSA public key gives its X.509 form, which the key must parse into p, q,
        // g and y.
        DsaKey key = new DsaKey(k.getEncoded(), "secret");
        assertEquals(k.getParams().getP(), key.p);
        assertEquals(k.getParams().getQ(), key.q);
        assertEquals(k.getParams().getG(), key.g);
        assertEquals(k.getY(), key.y);

        EncodeBuffer flat = new EncodeBuffer();
        // The flat form is a SEQUENCE (0x30) of four INTEGERs (tag 2); toByteArray gives the
        // two's-complement bytes that INTEGER content needs.
        for (BigInteger v : new BigInteger[] { key.p, key.q, key.g, key.y }) {
            byte[] c = v.toByteArray();
            flat.writeHeader(2, c.length);
            flat.write(c);
        }
        flat.wrapWithTag(0x30);
        DsaKey flatKey = new DsaKey(flat.toByteArray(), null);
        assertEquals(k.getY(), flatKey.y);
        assertEquals(k.getParams().getG(), flatKey.g);

        // Well-formed input of the wrong shape gets this message, while input that is cut short
        // fails with code 280.
        CryptoException e = assertThrows(CryptoException.class, () -> new DsaKey(HEX.parseHex("3003040101"), null));
        assertEquals("Unknown ASN.1 format for DSA key.", e.getMessage());
        e = assertThrows(CryptoException.class, () -> new DsaKey(HEX.parseHex("3005"), null));
        assertEquals(280, e.getCode());
    }

    @Test
    void rsaKeyLoadsExponentThenModulus() {
        // Each value is read as a four-byte length and then that many bytes: the exponent first,
        // then the modulus.
        RsaKey key = new RsaKey(new LengthPrefixedInput(HEX.parseHex("00000003010001" + "0000000200c5")), "pw");
        assertEquals(BigInteger.valueOf(65537), key.exponent);
        assertEquals(BigInteger.valueOf(0xc5), key.modulus);
        // A length prefix asking for more bytes than remain fails with FileException code 280.
        FileException e = assertThrows(FileException.class,
            () -> new RsaKey(new LengthPrefixedInput(HEX.parseHex("00000003010001" + "00000009c5")), null));
        assertEquals(280, e.getCode());
    }

    @Test
    void objectIdentifiersDecodeAndEncode() {
        // Each case pairs a dotted identifier with its content bytes, and is checked in both
        // directions.
        String[][] cases = { { "1.2.840.113549.1.1.1", "2a864886f70d010101" }, { "2.999.3", "883703" } };
        for (String[] c : cases) {
            ObjectIdentifierDecoder d = new DerivedObjectIdentifierDecoder();
            d.data = HEX.parseHex(c[1]);
            d.length = d.data.length;
            d.decode();
            assertEquals(c[0], d.oid);
            BerWriter w = new BerWriter();
            d.writeTo(w);
            // writeTo emits tag 06, a one-byte length and the same content bytes.
            assertEquals("06" + String.format("%02x", d.length) + c[1], HEX.formatHex(w.toByteArray()));
        }
        // The last subidentifier continues past the content: an error, not a read beyond it.
        ObjectIdentifierDecoder d = new ObjectIdentifierDecoder();
        // data holds three bytes but length allows only two, so the decoder must honour length
        // rather than the array size, failing with code 446.
        d.data = HEX.parseHex("2a8605");
        d.length = 2;
        assertEquals(446, assertThrows(Asn1Exception.class, d::decode).getCode());
    }

    @Test
    void codecsDecodeWhatTheyEncode() {
        SequenceCodec seq = new SequenceCodec();
        set(seq.headerCode, 4, "41");
        set(seq.itemCoder, 4, "4a");
        // Only the two mandatory elements are set, so the optional one is left out of the
        // encoding.
        byte[] enc = encode(seq);
        assertEquals("300604014104014a", HEX.formatHex(enc));
        SequenceCodec back = new SequenceCodec();
        decodeBothWays(back, new SequenceCodec(), enc);
        // The optional element is not marked present when nothing follows the mandatory ones.
        assertFalse(back.optionalCoder.isPresent());
        // A following INTEGER is not taken for the optional element.
        assertEquals(8, new SequenceCodec().decode(HEX.parseHex("300604014104014a020105"), 0));
        seq.optionalCoder.setPresent(true);
        set(seq.optionalCoder, 2, "05");
        // With the optional element set, the round trip must give back identical bytes.
        enc = encode(seq);
        back = new SequenceCodec();
        decodeBothWays(back, new SequenceCodec(), enc);
        assertArrayEquals(enc, encode(back));

        TwoPartCodec two = new TwoPartCodec();
        set(two.first, 4, "01");
        set(two.second, 0x30, "020107");
        // The second part has a constructed tag, so its content is itself an encoding.
        enc = encode(two);
        TwoPartCodec twoBack = new TwoPartCodec();
        decodeBothWays(twoBack, new TwoPartCodec(), enc);
        assertArrayEquals(enc, encode(twoBack));

        ChunkEncoder ce = new ChunkEncoder();
        set(ce.headerStream, 4, "01");
        set(ce.bodyStream, 4, "0203");
        enc = encode(ce);
        assertEquals("300704010104020203", HEX.formatHex(enc));
        decodeBothWays(new ChunkEncoder(), new ChunkEncoder(), enc);
        // ChunkWriter's bytes are not fixed here; the test checks only that decoding recovers the
        // body.
        ChunkWriter cw = new ChunkWriter();
        set(cw.headerStream, 4, "01");
        set(cw.bodyStream, 4, "0203");
        ChunkWriter cwBack = new ChunkWriter();
        decodeBothWays(cwBack, new ChunkWriter(), encode(cw));
        assertArrayEquals(HEX.parseHex("0203"), cwBack.bodyStream.value);
    }

    @Test
    void certificateChoiceAndValues() {
        for (String hex : new String[] { "3003020101", "a003020101" }) {
            ExtendedCertificateChoice c = new ExtendedCertificateChoice();
            decodeBothWays(c, new ExtendedCertificateChoice(), HEX.parseHex(hex));
            // The first byte chooses the alternative, and only the sequence form sets
            // sequenceChoice.
            assertEquals(hex.startsWith("30"), c.sequenceChoice != null);
            assertEquals(hex, HEX.formatHex(encode(c)));
        }
        ExtendedCertificateChoice none = new ExtendedCertificateChoice();
        // Encoding with no alternative chosen fails with 226, and decoding a tag that matches
        // neither alternative fails with 222.
        assertEquals(226, assertThrows(Asn1Exception.class, () -> encode(none)).getCode());
        assertEquals(222, assertThrows(Asn1Exception.class, () -> none.decode(HEX.parseHex("0400"), 0)).getCode());

        ValueStream out = new ValueStream();
        new StringTypedValue("Hello 1").write(out);
        StringTypedValue v = new StringTypedValue();
        // read consumes what write produced and gives back the same string.
        v.read(new ValueStream(out.toByteArray()));
        assertEquals("Hello 1", v.value);
        // An encoding of some other value is refused with Asn1Exception.
        assertThrows(Asn1Exception.class, () -> v.read(new ValueStream(HEX.parseHex("0c0141"))));

        ChunkRecord r = new ChunkRecord();
        r.id = 7;
        r.header = new byte[] { 9 };
        r.flags = -1;
        // Each int goes out as four big-endian bytes, and header as a four-byte length followed by
        // its bytes, with two zero words after flags.
        assertEquals("00000007" + "0000000109" + "ffffffff" + "00000000" + "00000000", HEX.formatHex(r.toBytes()));
    }
}
