package AlneLin;

/**
 * XTEA on 8-byte blocks with a 128-bit key, big-endian words.
 */
final class XteaCore {
    private static final int DELTA = 0x9E3779B9;

    private XteaCore() {
    }

    /** Reads the 16-byte key as four big-endian words. */
    static void expandKey(byte[] key, int[] k) {
        for (int i = 0; i < 4; i++)
            k[i] = word(key, i * 4);
    }

    /** Encrypts the block with rounds cycles, or decrypts it with -rounds cycles when negative. */
    static void cipherBlock(byte[] block, int[] k, int rounds) {
        int v0 = word(block, 0);
        int v1 = word(block, 4);
        if (rounds >= 0) {
            int sum = 0;
            for (int i = 0; i < rounds; i++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
        } else {
            int sum = DELTA * -rounds;
            for (int i = 0; i < -rounds; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
        }
        put(block, 0, v0);
        put(block, 4, v1);
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
