package AlneLin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.Instant;

/**
 * One entry of a Zip archive. The caller sets the public fields before putNextEntry; the writer
 * fills in CRC, sizes and offset as it goes.
 */
public class ArchiveEntry {
    public String name;
    public String comment = "";
    public byte[] extra = new byte[0];
    /** 0 stored, 8 deflate. */
    public int method = 8;
    public int level = -1;
    /** -1 lets the writer compute the general purpose flags. */
    public int flagsOverride = -1;
    public boolean encrypted = false;
    /** 0 for the traditional cipher, 1, 2 or 3 for AES with a 128, 192 or 256-bit key. */
    public int aesStrength = 0;
    public byte[] password = new byte[0];
    public byte[] salt = null;
    public boolean randomSalt = true;
    public boolean zip64 = false;
    public boolean dataDescriptor = false;
    public boolean text = false;
    public int externalAttributes = 0;
    /** Modification time in milliseconds since the epoch. */
    public long time = System.currentTimeMillis();
    long size = 0;
    long compressedSize = 0;
    long crc = 0;
    long offset = 0;
    int descriptorLength = 0;
    private boolean aesExtraBuilt = false;

    public ArchiveEntry(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getComment() { return comment; }
    public byte[] getExtra() { return extra; }
    public int getMethod() { return method; }
    public int getLevel() { return level; }
    public int getFlagsOverride() { return flagsOverride; }
    public boolean isEncrypted() { return encrypted; }
    public int getAesStrength() { return aesStrength; }
    public byte[] getPassword() { return password; }
    public byte[] getSalt() { return salt; }
    public boolean isRandomSalt() { return randomSalt; }
    public boolean isZip64() { return zip64; }
    public boolean usesDataDescriptor() { return dataDescriptor; }
    public boolean isText() { return text; }
    public int getExternalAttributes() { return externalAttributes; }

    public boolean isAesEncrypted() {
        return encrypted && aesStrength > 0;
    }

    /**
     * True for entries under the traditional PKWARE cipher.
     */
    public boolean usesStreamCipher() {
        return encrypted && aesStrength == 0;
    }

    public int getVersionNeeded() {
        if (isAesEncrypted()) {
            return 51;
        }
        if (zip64) {
            return 45;
        }
        return method == 8 || encrypted || name.endsWith("/") ? 20 : 10;
    }

    /**
     * The method in the headers: 99 for AES, whose extra field names the real method.
     */
    public int getHeaderMethod() {
        return isAesEncrypted() ? 99 : method;
    }

    /**
     * The modification time in DOS form: date in the high 16 bits, time in the low 16.
     */
    public int getDosTime() {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
        if (t.getYear() < 1980) {
            t = LocalDateTime.of(1980, 1, 1, 0, 0);
        }
        return (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
                | t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() >> 1;
    }

    /**
     * Appends the AE-2 extra field (id 0x9901) once.
     */
    public void buildAesExtraField() {
        if (aesExtraBuilt) {
            return;
        }
        byte[] field = {0x01, (byte) 0x99, 7, 0, 2, 0, 'A', 'E', (byte) aesStrength, (byte) method, (byte) (method >> 8)};
        byte[] all = java.util.Arrays.copyOf(extra, extra.length + field.length);
        System.arraycopy(field, 0, all, extra.length, field.length);
        extra = all;
        aesExtraBuilt = true;
    }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getCompressedSize() { return compressedSize; }
    public void setCompressedSize(long compressedSize) { this.compressedSize = compressedSize; }
    public long getCrc() { return crc; }
    public void setCrc(long crc) { this.crc = crc; }
    public long getOffset() { return offset; }
    public void setOffset(long offset) { this.offset = offset; }
    public void setCompressionMethod(int method) { this.method = method; }
    public void setDescriptorLength(int descriptorLength) { this.descriptorLength = descriptorLength; }
}
