package AlneLin;

import java.util.Arrays;

/**
 * Base of the block transforms: chaining and padding around the block routine of a subclass.
 * Modes 1 and 3 chain blocks (CBC), 2 and 4 do not (ECB); 1 and 2 are the encrypt side, 3 and 4
 * the decrypt side. Padding 1 is PKCS#7; any other value means none, and the input must then be
 * a whole number of blocks.
 */
abstract class BlockCipher implements CipherTransform {
    /** One block, which processBlock transforms in place. */
    protected byte[] block;
    protected int mode;
    protected int padding;

    protected boolean canEncrypt;
    protected boolean canDecrypt;
    protected boolean keyInitialized;
    protected boolean initialized;
    protected boolean keyed;

    private final byte[] iv;

    /**
     * Input and output blocks have the same size for every cipher here; a missing IV counts as
     * zeros.
     */
    BlockCipher(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding) {
        this.mode = mode;
        this.padding = padding;
        this.block = new byte[inputBlockSize];
        this.iv = iv == null ? new byte[inputBlockSize] : Arrays.copyOf(iv, inputBlockSize);
    }

    /** Runs the cipher core on block. */
    protected abstract void processBlock() throws Exception;

    @Override
    public byte[] transformFinalBlock(byte[] in, int offset, int length) {
        int n = block.length;
        boolean decrypting = mode == 3 || mode == 4;
        boolean chained = mode == 1 || mode == 3;
        boolean padded = padding == 1;
        byte[] data;
        if (padded && !decrypting) {
            int pad = n - length % n;
            data = Arrays.copyOf(Arrays.copyOfRange(in, offset, offset + length), length + pad);
            Arrays.fill(data, length, data.length, (byte) pad);
        } else {
            if (length % n != 0)
                throw new CryptoException(280, "Input length is not a multiple of the block size.");
            data = Arrays.copyOfRange(in, offset, offset + length);
        }
        // The chain starts from the IV on every call.
        byte[] chain = iv.clone();
        for (int pos = 0; pos < data.length; pos += n) {
            System.arraycopy(data, pos, block, 0, n);
            if (chained && !decrypting)
                xor(block, chain);
            try {
                processBlock();
            } catch (Exception e) {
                throw new CryptoException(280, "Cipher failure: " + e.getMessage());
            }
            if (chained && decrypting)
                xor(block, chain);
            // Encrypting chains the output block, decrypting the input block.
            if (chained)
                System.arraycopy(decrypting ? data : block, decrypting ? pos : 0, chain, 0, n);
            System.arraycopy(block, 0, data, pos, n);
        }
        if (padded && decrypting)
            return Arrays.copyOf(data, data.length - padLength(data, n));
        return data;
    }

    private static int padLength(byte[] data, int n) {
        int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
        if (pad < 1 || pad > n)
            throw new CryptoException(280, "Bad padding.");
        for (int i = data.length - pad; i < data.length; i++) {
            if (data[i] != (byte) pad)
                throw new CryptoException(280, "Bad padding.");
        }
        return pad;
    }

    private static void xor(byte[] b, byte[] chain) {
        for (int i = 0; i < b.length; i++)
            b[i] ^= chain[i];
    }
}
