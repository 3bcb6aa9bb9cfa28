/*
 * Exercises three SocketFileSupport helpers: sending a slice of a byte array over a loopback
 * datagram socket, naming a temp file in a given folder, and opening a random-access file at a
 * start offset. The first temp file's path is reused for the random-access check.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketFileSupportTest {
    @TempDir
    Path dir;

    @Test
    void sendsOverLoopbackAndHandlesFiles() throws Exception {
        SocketFileSupport s = new SocketFileSupport();
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (DatagramSocket sock = s.createDatagramSocket(lo, 0, true)) {
            DatagramPacket p = new DatagramPacket(new byte[0], 0, lo, sock.getLocalPort());
            // Offset 2 and length 5 of "xxhelloxx" select "hello", so the receive check proves
            // that only the slice was sent.
            s.setPacketData(p, "xxhelloxx".getBytes(), 2, 5);
            // Without a timeout, a lost packet would block receive forever instead of failing the
            // test.
            sock.setSoTimeout(5000);
            sock.send(p);
            DatagramPacket in = new DatagramPacket(new byte[64], 64);
            sock.receive(in);
            assertEquals("hello", new String(in.getData(), 0, in.getLength()));
        }

        File first = s.createTempFileIn(dir.toString());
        assertEquals(dir.toFile(), first.getParentFile());
        // The helper only picks a name; the file is created here by the write that follows.
        assertFalse(first.exists());
        Files.writeString(first.toPath(), "taken");
        // Once the first name is taken on disk, a second call has to pick a different name.
        File second = s.createTempFileIn(dir.toString());
        assertNotEquals(first, second);

        try (RandomAccessFile raf = s.openRandomAccessFile(first.getPath(), 3)) {
            assertEquals(3, raf.getFilePointer());
            raf.write('!');
        }
        // "taken" opened at offset 3 and given one '!' reads back as "tak!", so the open also cuts
        // the file to the offset before the write lands at index 3.
        assertEquals("tak!", Files.readString(first.toPath()));
    }
}
