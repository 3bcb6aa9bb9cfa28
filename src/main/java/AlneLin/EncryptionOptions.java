package AlneLin;

/**
 * Salt settings shared by the AES entries of one archive: with a fixed salt every entry uses salt.
 */
public class EncryptionOptions {
    public byte[] salt = null;
    private boolean fixedSalt = false;

    public EncryptionOptions() {
    }

    public void setFixedSalt(boolean fixedSalt) {
        this.fixedSalt = fixedSalt;
    }

    public boolean isFixedSalt() {
        return fixedSalt;
    }
}
