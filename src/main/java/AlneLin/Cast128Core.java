package AlneLin;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * The CAST-128 core (RFC 2144) of Cast128BlockCipher, handed on to BouncyCastle's CAST5Engine,
 * which picks 12 or 16 rounds from the key length itself. The key is kept in kr, its length in
 * km[0].
 */
final class Cast128Core {
    private Cast128Core() {
    }

    /** Key setup; returns the round count, 12 for keys up to 80 bits and 16 above. */
    static int expandKey(byte[] key, int[] km, byte[] kr) {
        CipherCore.keep(kr, CipherCore.engine(new CAST5Engine(), key, true),
            CipherCore.engine(new CAST5Engine(), key, false));
        km[0] = key.length;
        System.arraycopy(key, 0, kr, 0, key.length);
        return key.length <= 10 ? 12 : 16;
    }

    static void encryptBlock(byte[] block, int[] km, byte[] kr, int rounds) throws Exception {
        CipherCore.run(kr, true, block);
    }

    static void decryptBlock(byte[] block, int[] km, byte[] kr, int rounds) throws Exception {
        CipherCore.run(kr, false, block);
    }
}
