package AlneLin;

import java.io.IOException;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an entry's data the WinZip AES way (AE-2): salt and password verifier first, then
 * AES in counter mode with a little-endian counter from 1, then a 10-byte HMAC-SHA1 of the
 * ciphertext, written when the wrapper is taken off with getUnderlyingStream.
 */
public class EncryptingOutputStream extends OutputTarget {
    private final OutputTarget target;
    private final byte[] salt;
    private final Cipher aes;
    private final Mac hmac;
    private final byte[] counter = new byte[16];
    private byte[] keyStream = new byte[16];
    private int used = 16;

    /**
     * @param strength 1, 2 or 3 for 128, 192 or 256-bit keys
     */
    public EncryptingOutputStream(OutputTarget out, int strength, byte[] password, EncryptionOptions opts)
            throws IOException {
        super(out);
        target = out;
        int keyLength = 8 + 8 * strength;
        if (opts != null && opts.isFixedSalt()) {
            if (opts.salt == null || opts.salt.length != keyLength / 2) {
                opts.salt = RandomBytes.generate(keyLength / 2);
            }
            salt = opts.salt;
        } else {
            salt = RandomBytes.generate(keyLength / 2);
        }
        try {
            byte[] keys = pbkdf2(password, salt, 2 * keyLength + 2);
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
            hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(keys, keyLength, keyLength, "HmacSHA1"));
            target.write(salt, 0, salt.length);
            target.write(keys, 2 * keyLength, 2);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1 and 1000 iterations over the raw password bytes.
     */
    static byte[] pbkdf2(byte[] password, byte[] salt, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(password, "HmacSHA1"));
        byte[] result = new byte[length];
        for (int block = 1, pos = 0; pos < length; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] t = u.clone();
            for (int i = 1; i < 1000; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            int n = Math.min(t.length, length - pos);
            System.arraycopy(t, 0, result, pos, n);
            pos += n;
        }
        return result;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] c = new byte[len];
        for (int i = 0; i < len; i++) {
            if (used == 16) {
                for (int k = 0; k < 16 && ++counter[k] == 0; k++) {
                }
                try {
                    keyStream = aes.doFinal(counter);
                } catch (GeneralSecurityException ex) {
                    throw new IOException(ex);
                }
                used = 0;
            }
            c[i] = (byte) (b[off + i] ^ keyStream[used++]);
        }
        hmac.update(c);
        target.write(c, 0, len);
    }

    /**
     * Writes the authentication code and returns the target this stream wraps.
     */
    public OutputTarget getUnderlyingStream() throws IOException {
        target.write(hmac.doFinal(), 0, 10);
        return target;
    }

    /**
     * Bytes added to the entry data: salt, verifier and authentication code.
     */
    public long getOverhead() {
        return salt.length + 2 + 10;
    }
}
