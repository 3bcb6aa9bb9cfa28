/*
 * Exercises several block ciphers through a single transformFinalBlock call: fixed known answers
 * for single blocks, then encrypt-decrypt round trips with padding and chaining. The constructors
 * take a key, an IV, a mode number and a padding flag. Each test pairs a mode with the one that
 * undoes it for that class, and the pairs differ by class, as TwofishBlockCipher and
 * Cast128BlockCipher show. Keys and IVs can also come from spec or config objects, whose
 * createEncryptor and createDecryptor build the transforms.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CipherTest {
    private static final HexFormat HEX = HexFormat.of();
    private static final byte[] TEXT = "twenty-one bytes long".getBytes();

    /**
     * Runs the whole input as the final block and returns the result as lowercase hex, for
     * comparison with literal answers.
     */
    private static String run(CipherTransform t, byte[] in) {
        return HEX.formatHex(t.transformFinalBlock(in, 0, in.length));
    }

    /**
     * TEXT is 21 bytes, so with padding the ciphertext is 24 bytes for an 8-byte block or 32 for a
     * 16-byte block; both pass the multiple-of-8 check.
     */
    private static byte[] roundTrip(CipherTransform enc, CipherTransform dec) {
        byte[] c = enc.transformFinalBlock(TEXT, 0, TEXT.length);
        assertEquals(0, c.length % 8);
        // The first 42 hex digits cover all 21 plaintext bytes, so this fails only if encryption
        // left the text unchanged.
        assertNotEquals(HEX.formatHex(TEXT), HEX.formatHex(c).substring(0, 42));
        return dec.transformFinalBlock(c, 0, c.length);
    }

    @Test
    void twofishKnownAnswerAndCbcRoundTrip() {
        byte[] zero = new byte[16];
        // Known answer for a 16-byte block; the same key with mode 4 must turn it back into the
        // input.
        assertEquals("9f589f5cf6122c32b6bfec2f2ae8c35a", run(new TwofishBlockCipher(zero, null, 2, 0), zero));
        assertEquals("00000000000000000000000000000000",
            run(new TwofishBlockCipher(zero, null, 4, 0), HEX.parseHex("9f589f5cf6122c32b6bfec2f2ae8c35a")));

        BlockCipherSpec spec = new BlockCipherSpec();
        // Generated keys are 32 bytes and IVs are 16, the size of one block.
        spec.generateKey();
        spec.generateIv();
        assertEquals(32, spec.key.length);
        assertEquals(16, spec.iv.length);
        byte[] key = new byte[17]; // 136 bits: padded with zeros to 192 for the core
        assertArrayEquals(TEXT, roundTrip(spec.createEncryptor(key, spec.iv), spec.createDecryptor(key, spec.iv)));
        // A 15-byte key is rejected, while the 17-byte key above is accepted.
        assertThrows(CryptoException.class, () -> spec.setKey(new byte[15]));
    }

    @Test
    void xteaKnownAnswerAndCbcRoundTrip() {
        byte[] key = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
        // The decrypting call passes mode 4 and the negated last argument; 16 and -16 form a
        // second pair whose ciphertext differs from the one made with 32.
        assertEquals("497df3d072612cb5", run(new XteaBlockCipher(key, null, 2, 0, 32), "ABCDEFGH".getBytes()));
        assertEquals(HEX.formatHex("ABCDEFGH".getBytes()),
            run(new XteaBlockCipher(key, null, 4, 0, -32), HEX.parseHex("497df3d072612cb5")));
        byte[] c16 = HEX.parseHex(run(new XteaBlockCipher(key, null, 2, 0, 16), "ABCDEFGH".getBytes()));
        assertNotEquals("497df3d072612cb5", HEX.formatHex(c16));
        assertEquals(HEX.formatHex("ABCDEFGH".getBytes()), run(new XteaBlockCipher(key, null, 4, 0, -16), c16));

        // AesCipherConfig makes its own key and IV, then builds both transforms from them.
        AesCipherConfig config = new AesCipherConfig();
        config.generateKey();
        config.generateIv();
        assertArrayEquals(TEXT, roundTrip(config.createEncryptor(config.key, config.iv),
            config.createDecryptor(config.key, config.iv)));
    }

    @Test
    void cast128KnownAnswersAndCbcRoundTrip() {
        byte[] key = HEX.parseHex("0123456712345678234567893456789a");
        byte[] plain = HEX.parseHex("0123456789abcdef");
        // For this class mode 4 gives the answer and mode 2 reverses it, the opposite of
        // TwofishBlockCipher.
        assertEquals("238b4fe5847e44b2", run(new Cast128BlockCipher(key, null, 4, 0), plain));
        assertEquals("0123456789abcdef", run(new Cast128BlockCipher(key, null, 2, 0), HEX.parseHex("238b4fe5847e44b2")));
        // A 10-byte key gives its own answer for the same plaintext, so shorter keys are accepted
        // and used.
        byte[] key80 = HEX.parseHex("01234567123456782345");
        assertEquals("eb6a711a2c02271b", run(new Cast128BlockCipher(key80, null, 4, 0), plain));

        byte[] iv = HEX.parseHex("0011223344556677");
        // Modes 1 and 3 with padding flag 1 chain through the 8-byte IV.
        assertArrayEquals(TEXT, roundTrip(new Cast128BlockCipher(key, iv, 1, 1), new Cast128BlockCipher(key, iv, 3, 1)));
    }

    @Test
    void unnamed64BitCiphersRoundTrip() {
        byte[] key = "sixteen byte key".getBytes();
        byte[] iv = HEX.parseHex("0011223344556677");
        // Two further ciphers with 8-byte IVs get only round-trip checks, using a 16-byte key.
        assertArrayEquals(TEXT, roundTrip(new KeyedBlockCipher(key, iv, 1, 1), new KeyedBlockCipher(key, iv, 3, 1)));
        assertArrayEquals(TEXT, roundTrip(new KeyedBlockCipher2(key, iv, 1, 1), new KeyedBlockCipher2(key, iv, 3, 1)));
    }

    @Test
    void chainingAndPaddingErrors() {
        byte[] key = new byte[16];
        byte[] iv = HEX.parseHex("0102030405060708");
        // Equal plaintext blocks: equal ciphertext blocks in ECB, different ones in CBC.
        String ecb = run(new XteaBlockCipher(key, iv, 2, 0, 32), new byte[16]);
        String cbc = run(new XteaBlockCipher(key, iv, 1, 0, 32), new byte[16]);
        // Each 8-byte block is 16 hex digits, so the two halves compare the two ciphertext blocks.
        assertEquals(ecb.substring(0, 16), ecb.substring(16));
        assertNotEquals(cbc.substring(0, 16), cbc.substring(16));
        // A whole block of padding is added to block-sized input.
        assertEquals(16, new XteaBlockCipher(key, iv, 1, 1, 32).transformFinalBlock(new byte[8], 0, 8).length);

        // An arbitrary 8-byte block decrypted with padding on is expected to end in padding that
        // does not check, and to fail with this message.
        CryptoException e = assertThrows(CryptoException.class,
            () -> new XteaBlockCipher(key, iv, 3, 1, -32).transformFinalBlock(new byte[8], 0, 8));
        assertEquals("Bad padding.", e.getMessage());
        // Without padding, a 9-byte input is not a whole number of blocks and is refused.
        assertThrows(CryptoException.class,
            () -> new XteaBlockCipher(key, iv, 2, 0, 32).transformFinalBlock(new byte[9], 0, 9));
    }
}
