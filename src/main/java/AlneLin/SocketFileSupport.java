/*
 * Supplies socket and file helpers. Most socket tuning calls do nothing, and datagram sockets are
 * never reported as reusable. The temp-file methods pick an unused name of the form ipw + thread
 * hash code + index + .tmp without creating the file. openRandomAccessFile opens a file for
 * writing at a given offset, first truncating an existing file to that length.
 */
package AlneLin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketFileSupport implements SocketHelper {

    public boolean isSocketReusable(DatagramSocket sock) {
        return false;
    }

    public void setSocketTimeout(Socket sock, int timeout) throws SocketException {
    }

    public void setSocketBufferSize(Socket sock, int size) throws SocketException {
    }

    /**
     * The reuse flag is ignored; the socket is bound to the given address and port.
     */
    public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean reuse) throws IOException {
        return new DatagramSocket(port, addr);
    }

    public void connectDatagramSocket(DatagramSocket sock, InetAddress address, int port) throws IllegalArgumentException, SecurityException {
    }

    public void setDatagramTimeout(DatagramSocket sock, int timeout) throws SocketException {
    }

    public void setDatagramBufferSize(DatagramSocket sock, int size) throws SocketException {
    }

    public void setPacketData(DatagramPacket packet, byte[] data, int offset, int size) {
        // The packet gets its own copy of the range, so later changes to data do not affect it.
        final byte[] copy = new byte[size];
        System.arraycopy( data, offset, copy, 0, size);
        packet.setData(copy);
        packet.setLength(size);
    }

    /**
     * Shared by all instances; each truncation in openRandomAccessFile takes the next value as the
     * suffix for its temporary rename.
     */
    static int tempFileCounter = 0;

    public File createTempFile() throws ApiException {
        final int threadHash = Thread.currentThread().hashCode();
        // The index is appended as text after the hash, so hash 12345 gives ipw123450.tmp, then
        // ipw123451.tmp and so on.
        File f = new File("ipw" + threadHash + 0 + ".tmp");
        int idx = 1;
        while (f.exists()) {
            // Indexes 0 to 9999 are tried before giving up with error 285.
            if (idx == 10000) {
                throw new ApiException(285, "Could not create temporary file.");
            }
            f = new File("ipw" + threadHash + idx + ".tmp");
            ++idx;
        }
        return f;
    }

    public File createTempFileIn(String folder) throws ApiException {
        final int threadHash = Thread.currentThread().hashCode();
        // A missing or nonexistent folder resolves to an empty prefix, so the file goes in the
        // working directory.
        folder = resolveTempDirectory(folder);

        File f = new File(folder + "ipw" + threadHash + 0 + ".tmp");
        int idx = 1;
        while (f.exists()) {
            if (idx == 10000) {
                throw new ApiException(285, "Could not create temporary file.");
            }
            f = new File(folder + "ipw" + threadHash + idx + ".tmp");
            ++idx;
        }
        return f;
    }

    private String resolveTempDirectory(String folder) throws ApiException {
        String result = "";
        if (folder != null && folder.length() > 0) {
            if (!folder.endsWith("/")) {
                folder += "/";
            }

            if ((new File(folder)).exists()) {
                result = folder;
            }
        }
        return result;
    }

    public File[] listTempFiles() {
        return new File[0];
    }

    public RandomAccessFile openRandomAccessFile(String filename, long offset) throws IOException {
        final File f = new File(filename);
        // Offset 0 starts over with an empty file.
        if (offset == 0) {
            if (f.exists()) {
                f.delete();
            }
            return new RandomAccessFile(filename, "rw");
        } else if (f.exists()) {
            final File movedFile = new File(filename + (tempFileCounter++));
            f.renameTo(movedFile);
            final FileInputStream fis = new FileInputStream(movedFile);
            final FileOutputStream fos = new FileOutputStream(filename);
            int count;
            final byte[] b = new byte[4096];
            long totalRead = 0;
            while ((count = fis.read(b)) != -1) {
                // Copies exactly offset bytes: with offset 5000 and 4096-byte reads, the first
                // chunk is written whole and only 904 bytes of the second.
                final boolean last = (totalRead + count >= offset);
                fos.write(b, 0, (int) (last ? (offset - totalRead) : count));
                if (last) {
                    break;
                }
                totalRead += count;
            }
            fos.close();
            fis.close();
            movedFile.delete();
        }
        // If the file was shorter than offset or did not exist, the position lies past its end.
        final RandomAccessFile raf = new RandomAccessFile(filename, "rw");
        raf.seek(offset);
        return raf;
    }
}
