package AlneLin;

/**
 * Cipher specification
 */
public class BlockCipherSpec extends CipherSpec
{

    public BlockCipherSpec()
    {
        // Keys may be 128 to 256 bits in steps of 8. The block is fixed at 128 bits.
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
    public CipherEngine createEncryptor(byte[] key, byte[] iv)
        throws CipherException
    {
        return new BlockEncryptor(key, iv, mode, padding);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv)
        throws CipherException
    {
        return new BlockDecryptor(key, iv, mode, padding);
    }

    @Override
    public void generateKey()
        throws CipherException
    {
        // Sizes are in bits, so a 256-bit key means 32 random bytes; the 128-bit IV below means
        // 16.
        setKey(CryptoRandom.generate(keySize / 8));
    }

    @Override
    public void generateIv()
        throws CipherException
    {
        setIv(CryptoRandom.generate(ivSize / 8));
    }

    @Override
    public void setKey(byte key[])
        throws CipherException
    {
        super.setKey(key);
    }
}
