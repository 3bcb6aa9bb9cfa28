/*
 * Describes a block cipher with 128-bit blocks and IVs and keys of 128 to 256 bits in steps of 8
 * (256 by default), and builds encrypt and decrypt transforms from the given key, IV, mode and
 * padding.
 */
package AlneLin;

/**
 * Cipher specification
 */
public class BlockCipherSpec extends CipherConfig
{

    public BlockCipherSpec()
    {
        keySizes = new SizeRange[]
        {
            new SizeRange(128, 256, 8)
        };
        blockSizes = (new SizeRange[] {
            new SizeRange(128, 128, 0)
        });
        blockSize = 128;
        ivSize = 128;
        keySize = 256;
        mode = 1;
        padding = 1;
    }

    @Override
    public CipherTransform createEncryptor(byte[] key, byte[] iv)
        throws CryptoException
    {
        return new TwofishBlockCipher(key, iv, mode, padding);
    }

    @Override
    public CipherTransform createDecryptor(byte[] key, byte[] iv)
        throws CryptoException
    {
        // Uses the same class as the encryptor with the mode raised by 2, so the default mode 1 is
        // passed as 3.
        return new TwofishBlockCipher(key, iv, mode + 2, padding);
    }

    @Override
    public void generateKey()
        throws CryptoException
    {
        // Sizes are in bits, so the default 256-bit key gives 32 random bytes.
        setKey(RandomBytes.generate(keySize / 8));
    }

    @Override
    public void generateIv()
        throws CryptoException
    {
        setIv(RandomBytes.generate(ivSize / 8));
    }

    @Override
    public void setKey(byte key[])
        throws CryptoException
    {
        super.setKey(key);
    }
}
