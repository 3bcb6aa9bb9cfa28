/*
 * Writes archives with ZipWriter and checks them with readers independent of it: the JDK's
 * ZipInputStream and ZipFile, a hand-parsed central directory, a PKWARE decryption loop built on
 * StreamCipher, and PBKDF2, HMAC-SHA1 and AES from the JDK for AE-2 entries. The same four kinds
 * of entry (deflated, stored, PKWARE-encrypted, AES-encrypted) are written to seekable and
 * streaming targets. Further tests cover rolling back to a restore point, and AES entries with a
 * fixed or a random salt.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipWriterTest {
    static final byte[] PASSWORD = "secret".getBytes();
    static final String[] NAMES = {"deflated.txt", "stored.txt", "pkware.txt", "aes.txt"};

    @TempDir
    Path dir;

    /**
     * Writes the four NAMES entries. Index 0 is deflated, index 1 stored, index 2 PKWARE-encrypted
     * and deflated, index 3 AES-256 and deflated. Each entry's data goes in as two writes split at
     * byte 2000. It returns the plaintext by name for comparison.
     */
    private static Map<String, byte[]> write(OutputTarget target, boolean descriptor, boolean zip64) throws IOException {
        ZipWriter z = new ZipWriter(target, "");
        z.setZip64(zip64);
        Map<String, byte[]> contents = new HashMap<>();
        for (int i = 0; i < NAMES.length; i++) {
            byte[] d = DeflateCodecTest.text(5000 + i, i);
            ArchiveEntry e = new ArchiveEntry(NAMES[i]);
            // Method 0 is stored and 8 is deflate, the zip method numbers.
            e.method = i == 1 ? 0 : 8;
            e.dataDescriptor = descriptor;
            e.encrypted = i >= 2;
            e.password = i >= 2 ? PASSWORD : new byte[0];
            e.aesStrength = i == 3 ? 3 : 0;
            CRC32 crc = new CRC32();
            crc.update(d);
            e.crc = crc.getValue();
            contents.put(NAMES[i], d);
            z.putNextEntry(e);
            // Copies are written, so the arrays kept in contents stay as generated whatever the
            // writer does with the buffers it is given.
            z.write(d.clone(), 0, 2000);
            z.write(d.clone(), 2000, d.length - 2000);
        }
        z.close();
        return contents;
    }

    @Test
    void archivesReadBackOnSeekableAndStreamingTargets() throws Exception {
        // 0: seekable, headers patched in place; 1: seekable, descriptor entries in a Zip64 archive; 2: streaming
        for (int mode = 0; mode < 3; mode++) {
            File f = dir.resolve("a" + mode + ".zip").toFile();
            Map<String, byte[]> contents = write(mode < 2 ? new RestorableStream(new RandomAccessFile(f, "rw"))
                    : new OutputTarget(new FileOutputStream(f)), mode == 1, mode == 1);
            // ZipInputStream reads neither encrypted entries nor stored ones with a descriptor.
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(f))) {
                // Only the first entry is read this way; the other three are checked through the
                // central directory below.
                assertEquals("deflated.txt", in.getNextEntry().getName());
                assertArrayEquals(contents.get("deflated.txt"), in.readAllBytes());
            }
            byte[] zip = Files.readAllBytes(f.toPath());
            Map<String, long[]> cd = directory(zip);
            assertEquals(4, cd.size());
            long[] st = cd.get("stored.txt");
            // A stored, unencrypted entry's data is the plaintext itself, found at the data offset
            // with the compressed size.
            assertArrayEquals(contents.get("stored.txt"), Arrays.copyOfRange(zip, (int) st[4], (int) (st[4] + st[5])));
            long[] pk = cd.get("pkware.txt");
            // Decrypts the 12-byte encryption header together with the compressed data; byte 11 of
            // the header is the check byte.
            byte[] plain = zipCrypto(zip, (int) pk[4], (int) pk[5]);
            // Check byte: time when bit 3 announces a descriptor, else the CRC.
            assertEquals((pk[0] & 8) != 0 ? (byte) (pk[3] >> 8) : (byte) (pk[2] >> 24), plain[11]);
            // The deflated data starts after the 12-byte header.
            assertArrayEquals(contents.get("pkware.txt"), inflate(plain, 12));
            // Method 99 marks an AES-encrypted entry; the real method is kept in the AES extra
            // field.
            assertEquals(99, cd.get("aes.txt")[1]);
            assertArrayEquals(contents.get("aes.txt"), inflate(aes(zip, cd.get("aes.txt"), 3), 0));
        }
        // An Info-ZIP entry: "hello", stored, time 07:08:10.
        byte[] infoZip = HexFormat.of().parseHex("759c0a6ec048d11c86567075dcb1e3d15e");
        byte[] plain = zipCrypto(infoZip, 0, infoZip.length);
        // The check byte is the high byte of the DOS time: 07:08:10 is 7<<11 | 8<<5 | 10/2 =
        // 0x3905, giving 0x39.
        assertEquals(0x39, plain[11]);
        assertEquals("hello", new String(plain, 12, 5));
    }

    @Test
    void rollbackDropsTheEntryAfterTheRestorePoint() throws Exception {
        File f = dir.resolve("r.zip").toFile();
        ZipWriter z = new ZipWriter(new RestorableStream(new RandomAccessFile(f, "rw")), "");
        z.setComment("kept");
        z.putNextEntry(new ArchiveEntry("kept.txt"));
        z.write("kept".getBytes(), 0, 4);
        z.closeEntry();
        z.markRestorePoint();
        z.putNextEntry(new ArchiveEntry("dropped.txt"));
        z.write(new byte[9000], 0, 9000);
        z.rollbackToRestorePoint();
        z.close();
        try (ZipFile zf = new ZipFile(f)) {
            assertEquals(1, zf.size());
            assertEquals("kept", zf.getComment());
            assertEquals("kept", new String(zf.getInputStream(zf.getEntry("kept.txt")).readAllBytes()));
        }
    }

    @Test
    void fixedSaltEntriesOfEachStrengthOpenWithThePassword() throws Exception {
        File f = dir.resolve("s.zip").toFile();
        ZipWriter z = new ZipWriter(new RestorableStream(new RandomAccessFile(f, "rw")), "");
        for (int s = 1; s <= 3; s++) {
            ArchiveEntry e = new ArchiveEntry("aes" + s + ".txt");
            e.method = 0;
            e.encrypted = true;
            e.password = PASSWORD;
            e.aesStrength = s;
            e.randomSalt = false;
            z.putNextEntry(e);
            z.write(("entry " + s).getBytes(), 0, 7);
        }
        // An entry after them that asks for a random salt gets one of its own.
        ArchiveEntry r = new ArchiveEntry("random.txt");
        r.method = 0;
        r.encrypted = true;
        r.password = PASSWORD;
        r.aesStrength = 3;
        z.putNextEntry(r);
        z.write("entry 4".getBytes(), 0, 7);
        z.close();
        byte[] zip = Files.readAllBytes(f.toPath());
        Map<String, long[]> cd = directory(zip);
        for (int s = 1; s <= 3; s++) {
            assertEquals("entry " + s, new String(aes(zip, cd.get("aes" + s + ".txt"), s)));
        }
        assertEquals("entry 4", new String(aes(zip, cd.get("random.txt"), 3)));
        int fixed = (int) cd.get("aes3.txt")[4], random = (int) cd.get("random.txt")[4];
        // For strength 3 the salt is 4 + 4*3 = 16 bytes, so the first 16 data bytes of the two
        // entries are their salts and must differ.
        assertFalse(Arrays.equals(zip, fixed, fixed + 16, zip, random, random + 16));
    }

    /** Per entry name: flags, method, crc, DOS time, data offset, compressed size. */
    private static Map<String, long[]> directory(byte[] zip) {
        ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Takes the 22-byte end-of-central-directory record as the archive's last bytes, so an
        // archive read here must have no comment.
        int end = zip.length - 22;
        // The central directory's offset is at +16 of the end record, and its entry count is at
        // +10.
        int p = b.getInt(end + 16);
        Map<String, long[]> m = new HashMap<>();
        for (int i = 0; i < b.getShort(end + 10); i++) {
            // Name length is at +28 of a central directory entry, and the local header's offset is
            // at +42.
            int n = b.getShort(p + 28), loc = b.getInt(p + 42);
            // Data starts after the 30-byte local header and its name and extra field, whose
            // lengths are at +26 and +28.
            int data = loc + 30 + b.getShort(loc + 26) + b.getShort(loc + 28);
            // Flags at +8, method at +10, CRC at +16, time and date at +12 and compressed size at
            // +20. Read little-endian as one int, the DOS time is the low 16 bits and the date the
            // high 16.
            m.put(new String(zip, p + 46, n), new long[] {b.getShort(p + 8), b.getShort(p + 10),
                b.getInt(p + 16) & 0xffffffffL, b.getInt(p + 12), data, b.getInt(p + 20)});
            // Moves past the 46-byte fixed part, the name, the extra field (+30) and the entry
            // comment (+32).
            p += 46 + n + b.getShort(p + 30) + b.getShort(p + 32);
        }
        return m;
    }

    private static byte[] zipCrypto(byte[] src, int off, int len) {
        StreamCipher c = new StreamCipher(PASSWORD);
        byte[] plain = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with the key stream and the keys are then updated with the
            // plaintext byte; reversing the two steps would give a different key stream.
            plain[i] = (byte) (src[off + i] ^ c.keyStreamByte());
            c.updateKeys(plain[i]);
        }
        return plain;
    }

    /** AE-2 with a 128, 192 or 256-bit key (strength 1, 2 or 3), checked and decrypted with the JDK alone. */
    private static byte[] aes(byte[] zip, long[] e, int strength) throws Exception {
        // n is the salt length and len the AES key length. For strength 1 to 3 they are 8, 12, 16
        // and 16, 24, 32.
        int off = (int) e[4], end = off + (int) e[5], n = 4 + 4 * strength, len = 2 * n;
        byte[] salt = Arrays.copyOfRange(zip, off, off + n);
        // PBKDF2 with 1000 iterations gives 2*len+2 bytes: the AES key, the HMAC key of the same
        // length and a 2-byte password verifier. For strength 3 that is 66 bytes.
        byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("secret".toCharArray(), salt, 1000, (2 * len + 2) * 8)).getEncoded();
        assertArrayEquals(Arrays.copyOfRange(keys, 2 * len, 2 * len + 2), Arrays.copyOfRange(zip, off + n, off + n + 2));
        // The ciphertext lies between the verifier and the 10-byte authentication code at the
        // entry's end.
        byte[] ct = Arrays.copyOfRange(zip, off + n + 2, end - 10);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keys, len, len, "HmacSHA1"));
        // The authentication code is HMAC-SHA1 over the ciphertext, cut to its first 10 bytes.
        assertArrayEquals(Arrays.copyOf(mac.doFinal(ct), 10), Arrays.copyOfRange(zip, end - 10, end));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, len, "AES"));
        for (int i = 0; i < ct.length; i++) {
            // Builds CTR mode from ECB: byte i is XORed with the encrypted 16-byte block holding
            // counter i/16+1, little-endian. Byte 17, for example, uses counter 2 and key byte 1.
            byte[] k = aes.doFinal(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(i / 16 + 1).array());
            ct[i] ^= k[i % 16];
        }
        return ct;
    }

    private static byte[] inflate(byte[] z, int off) throws IOException {
        // Inflater(true) reads raw deflate data with no zlib header, as zip entries hold it.
        return new InflaterInputStream(new ByteArrayInputStream(z, off, z.length - off), new Inflater(true)).readAllBytes();
    }
}
