/*
 * Configures a cipher with a 64-bit block, a fixed 128-bit key and an 8-byte default IV. It
 * generates random keys and IVs of those sizes and builds XteaBlockCipher transforms for
 * encryption and decryption.
 */
package AlneLin;

public class AesCipherConfig extends CipherConfig {
    public AesCipherConfig() {
        keySizes = new SizeRange[]{ new SizeRange(128, 128, 0) };
        ivSizes = new SizeRange[]{ new SizeRange(64, (Integer.MAX_VALUE - 32), 32)};

        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        setKey(RandomBytes.generate(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        setIv(RandomBytes.generate(ivSize / 8));
    }

    @Override
    public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return new XteaBlockCipher(key, iv, mode, padding, 32);
    }

    @Override
    public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        // Decryption passes the mode shifted by 2 and the negated final argument of the encryptor.
        return new XteaBlockCipher(key, iv, mode + 2, padding, -32);
    }
}
