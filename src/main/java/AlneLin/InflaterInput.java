package AlneLin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * An inflating stream that reads raw or zlib-wrapped DEFLATE. When streaming, an empty source
 * makes read return 0 (more input may follow) instead of failing.
 */
class InflaterInput extends InflaterInputStream {
    private boolean streaming = false;

    public InflaterInput(InputStream in) {
        super(in, new Inflater());
    }

    /**
     * Replaces the inflater; true reads raw DEFLATE without the zlib header and checksum.
     */
    public void setRaw(boolean raw) {
        inf.end();
        inf = new Inflater(raw);
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * Returns the inflated byte count, 0 when streaming and the source is empty, -1 at the end of
     * the compressed stream.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        try {
            int n;
            while ((n = inf.inflate(b, off, len)) == 0) {
                if (inf.finished() || inf.needsDictionary()) {
                    return -1;
                }
                if (inf.needsInput()) {
                    int got = in.read(buf, 0, buf.length);
                    if (got <= 0) {
                        if (streaming) {
                            return 0;
                        }
                        throw new EOFException("Unexpected end of DEFLATE input stream");
                    }
                    inf.setInput(buf, 0, got);
                }
            }
            return n;
        } catch (DataFormatException ex) {
            throw new ZipException(ex.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        inf.end();
    }
}
