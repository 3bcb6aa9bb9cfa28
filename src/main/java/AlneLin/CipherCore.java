package AlneLin;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Block cores: Twofish on 16-byte blocks (BouncyCastle's TwofishEngine) and the 64-bit cipher of
 * KeyedBlockCipher. The code names no algorithm for the latter; the JDK's Blowfish stands in.
 * A transform passes its key arrays back on every call; the engines built from the key are kept
 * per array, and an entry goes when its array does.
 */
final class CipherCore {
    private static final Map<Object, Object[]> ENGINES = Collections.synchronizedMap(new WeakHashMap<>());

    private CipherCore() {
    }

    /** Twofish key setup; as the Twofish specification does, a short key is padded with zeros. */
    static void expandKey(byte[] key, int[] roundKeys, int[] tables) {
        byte[] k = Arrays.copyOf(key, key.length <= 16 ? 16 : key.length <= 24 ? 24 : Math.max(32, key.length));
        keep(tables, engine(new TwofishEngine(), k, true), engine(new TwofishEngine(), k, false));
    }

    static void encryptBlock(byte[] block, int[] roundKeys, int[] tables) throws GeneralSecurityException {
        run(tables, true, block);
    }

    static void decryptBlock(byte[] block, int[] roundKeys, int[] tables) throws GeneralSecurityException {
        run(tables, false, block);
    }

    /** Key setup of the 64-bit core; the result holds one key byte per int. */
    static int[] expandKey(byte[] key) {
        int[] k = new int[key.length];
        for (int i = 0; i < key.length; i++)
            k[i] = key[i] & 0xff;
        keep(k, jdkCipher("Blowfish", key, Cipher.ENCRYPT_MODE), jdkCipher("Blowfish", key, Cipher.DECRYPT_MODE));
        return k;
    }

    static void processBlockForward(byte[] block, int[] k) throws GeneralSecurityException {
        run(k, true, block);
    }

    static void processBlockReverse(byte[] block, int[] k) throws GeneralSecurityException {
        run(k, false, block);
    }

    /** Keeps the encrypting and decrypting engine of a key array. */
    static void keep(Object keyArray, Object encryptor, Object decryptor) {
        ENGINES.put(keyArray, new Object[] { encryptor, decryptor });
    }

    /** Transforms one block in place with an engine kept for the key array. */
    static void run(Object keyArray, boolean encrypt, byte[] block) throws GeneralSecurityException {
        Object e = ENGINES.get(keyArray)[encrypt ? 0 : 1];
        if (e instanceof Cipher)
            ((Cipher) e).doFinal(block, 0, block.length, block, 0);
        else
            ((org.bouncycastle.crypto.BlockCipher) e).processBlock(block, 0, block, 0);
    }

    static Object engine(org.bouncycastle.crypto.BlockCipher engine, byte[] key, boolean encrypt) {
        engine.init(encrypt, new KeyParameter(key));
        return engine;
    }

    /** An ECB cipher of the JDK without padding; a refused key gives CryptoException. */
    static Object jdkCipher(String algorithm, byte[] key, int opmode) {
        try {
            Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            c.init(opmode, new SecretKeySpec(key, algorithm));
            return c;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(280, "Invalid key: " + e.getMessage());
        }
    }
}
