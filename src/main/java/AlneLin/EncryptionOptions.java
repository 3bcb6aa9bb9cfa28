package AlneLin;

/**
 * Salt settings shared by the AES entries of one archive: every entry that asks for a fixed salt
 * uses salt, made anew when an entry's strength needs a salt of another length.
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
