package AlneLin;

import javax.crypto.Cipher;

/**
 * The 64-bit core of KeyedBlockCipher2. The code names no algorithm; the JDK's RC2 stands in.
 */
final class BlockTransform {
    private BlockTransform() {
    }

    /** Key setup; the result holds one key byte per int. */
    static int[] expandKey(byte[] key) {
        int[] k = new int[key.length];
        for (int i = 0; i < key.length; i++)
            k[i] = key[i] & 0xff;
        CipherCore.keep(k, CipherCore.jdkCipher("RC2", key, Cipher.ENCRYPT_MODE),
            CipherCore.jdkCipher("RC2", key, Cipher.DECRYPT_MODE));
        return k;
    }

    static void encryptBlock(byte[] block, int[] k) throws Exception {
        CipherCore.run(k, true, block);
    }

    static void decryptBlock(byte[] block, int[] k) throws Exception {
        CipherCore.run(k, false, block);
    }
}
