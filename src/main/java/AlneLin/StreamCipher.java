package AlneLin;

/**
 * The traditional PKWARE ZIP cipher: three 32-bit keys updated with each plaintext byte, giving
 * one key stream byte at a time.
 */
class StreamCipher {
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    private int key0 = 0x12345678;
    private int key1 = 0x23456789;
    private int key2 = 0x34567890;

    public StreamCipher(byte[] password) {
        for (byte b : password) {
            updateKeys(b);
        }
    }

    private static int crc(int crc, int b) {
        return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
    }

    /**
     * The byte to XOR with the next plaintext byte.
     */
    public byte keyStreamByte() {
        int t = (key2 | 2) & 0xffff;
        return (byte) ((t * (t ^ 1)) >>> 8);
    }

    /**
     * Advances the keys with a plaintext byte.
     */
    public void updateKeys(byte plain) {
        key0 = crc(key0, plain);
        key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
        key2 = crc(key2, key1 >>> 24);
    }
}
