package AlneLin;

/**
 * Settings of a block cipher: allowed sizes in bits, the chosen sizes, mode and padding, and the
 * key and IV set on it. Subclasses make the encryptor and decryptor.
 */
public abstract class CipherConfig {
    protected SizeRange[] keySizes;
    protected SizeRange[] blockSizes;
    protected SizeRange[] ivSizes;

    protected int blockSize;
    protected int ivSize;
    protected int keySize;
    protected int mode;
    protected int padding;

    protected byte[] key;
    protected byte[] iv;

    /**
     * Keeps a copy of the key; its size in bits must be one of keySizes.
     */
    public void setKey(byte[] key) throws CryptoException {
        int bits = key.length * 8;
        for (SizeRange r : keySizes) {
            if (r.contains(bits)) {
                this.key = key.clone();
                keySize = bits;
                return;
            }
        }
        throw new CryptoException(280, "Invalid key size: " + bits + " bits.");
    }

    public void setIv(byte[] iv) {
        this.iv = iv.clone();
    }

    public abstract void generateKey() throws CryptoException;

    public abstract void generateIv() throws CryptoException;

    public abstract CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException;

    public abstract CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException;
}
