package AlneLin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A deflating stream whose flush emits everything written so far (sync flush), with a choice of
 * raw or zlib-wrapped output.
 */
class DeflaterOutput extends DeflaterOutputStream {
    private int level = Deflater.DEFAULT_COMPRESSION;

    public DeflaterOutput(OutputStream out) {
        super(out, new Deflater(), 512, true);
    }

    /**
     * Replaces the deflater; true gives raw DEFLATE without the zlib header and checksum.
     */
    public void setRaw(boolean raw) {
        def.end();
        def = new Deflater(level, raw);
    }

    public void setLevel(int level) {
        this.level = level;
        def.setLevel(level);
    }

    /**
     * Starts a new stream with the same settings.
     */
    public void reset() {
        def.reset();
    }

    /**
     * Compressed bytes produced since the last reset.
     */
    public long getTotalOut() {
        return def.getBytesWritten();
    }

    public void setInput(byte[] b, int off, int len) {
        def.setInput(b, off, len);
    }

    /**
     * Deflates the given bytes, or with in null the input given to setInput, until the deflater
     * needs more input.
     */
    public void compress(byte[] in, int off, int len) throws IOException {
        if (in != null) {
            def.setInput(in, off, len);
        }
        while (!def.needsInput()) {
            deflate();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        def.end();
    }
}
