package AlneLin;

/**
 * An encryptor or decryptor made by a CipherConfig.
 */
public interface CipherTransform {
    /**
     * Transforms length bytes of in from offset as one complete message and returns the result.
     */
    byte[] transformFinalBlock(byte[] in, int offset, int length);
}
