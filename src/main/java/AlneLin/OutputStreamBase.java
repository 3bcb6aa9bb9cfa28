package AlneLin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of archive writers: raw-deflates written bytes into the target, encrypting them with
 * the stream cipher when one is set, and writes little-endian header fields straight to it.
 */
public class OutputStreamBase extends OutputStream {
    protected OutputTarget out;
    protected StreamCipher cipher = null;
    protected DeflaterOutput compressor;

    public OutputStreamBase(OutputTarget out) {
        this.out = out;
        compressor = new DeflaterOutput(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                writeData(new byte[] {(byte) b}, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writeData(off == 0 ? b : java.util.Arrays.copyOfRange(b, off, off + len), len);
            }
        });
        compressor.setRaw(true);
    }

    public OutputStreamBase(OutputTarget out, OutputConfig config) {
        this(out);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        compressor.compress(b, off, len);
    }

    /**
     * Ends the compressed stream, writing what the compressor still holds.
     */
    public void finish() throws IOException {
        compressor.finish();
    }

    /**
     * Writes b[0..len) to the target, encrypting it in place first when a cipher is set.
     */
    public void writeData(byte[] b, int len) throws IOException {
        if (cipher != null) {
            for (int i = 0; i < len; i++) {
                byte c = (byte) (b[i] ^ cipher.keyStreamByte());
                cipher.updateKeys(b[i]);
                b[i] = c;
            }
        }
        out.write(b, 0, len);
    }

    public void writeShort(int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
    }

    public void writeInt(int v) throws IOException {
        writeShort(v);
        writeShort(v >>> 16);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) v);
        writeInt((int) (v >>> 32));
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
