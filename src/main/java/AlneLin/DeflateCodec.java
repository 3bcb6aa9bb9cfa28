/*
 * Wraps one raw DEFLATE compressor and one raw streaming decompressor, each created lazily and
 * kept for the life of the object. Successive compressRange calls continue a single compressed
 * stream, and each call returns only the bytes it produced. feedInput queues compressed input that
 * readInflated then drains, decompress combines both steps, and closeStreams closes whichever side
 * was created.
 */
package AlneLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  The DeflateCodec is a minimal interface for DEFLATE compression and decompression
 */
class DeflateCodec {
    private java.io.ByteArrayOutputStream compressBuffer = null;
    private ChunkedInput inflateSource = null;
    private DeflaterOutput deflater = null;
    private InflaterInput inflater = null;
    private int compressionLevel = 4;

    public DeflateCodec() {
    }

    public byte[] compress(byte[] data) throws ApiException {
        return compressRange(data, 0, data.length);
    }

    public byte[] compressRange(byte[] data, int off, int len) throws ApiException {
        try {
            // The deflater is built on first use, so setCompressionLevel only takes effect if it
            // is called before the first compression.
            if (compressBuffer == null) {
                compressBuffer = new java.io.ByteArrayOutputStream();
                deflater = new DeflaterOutput(compressBuffer);
                deflater.setRaw(true);
                deflater.setLevel(compressionLevel);
            }

            deflater.write(data, off, len);
            deflater.flush();
            final byte[] result = compressBuffer.toByteArray();
            // Resetting the buffer after copying keeps the next call from returning bytes that
            // were already handed out.
            compressBuffer.reset();
            return result;
        } catch (java.io.IOException ex) {
            throw new ApiException(ex);
        }
    }

    /**
     * Decompress an entire stream of DEFLATE data. Note: this will perform memory allocation and use an extra buffer/copy.
     */
    public byte[] decompress(byte[] data, int offset, int length) throws ApiException {
        feedInput(data, offset, length);
        final byte[] buf = new byte[2000];
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        // Reads in 2000-byte steps until the inflater returns zero or less, so all data fed so far
        // is drained.
        while ((read = readInflated(buf, 0, buf.length)) > 0) {
            baos.write(buf, 0, read);
        }

        return baos.toByteArray();
    }

    /**
     * Adds an input to the decompressor, call readInflated to decode.
     */
    public void feedInput(byte[] data, int offset, int length) {
        try {
            // The first call copies the given range into a new ChunkedInput, and later calls
            // append to it, so one inflater decodes input that arrives split across several calls.
            if (inflateSource == null) {
                inflateSource = new ChunkedInput(java.util.Arrays.copyOfRange(data, offset, offset + length));
                inflater = new InflaterInput(inflateSource);
                inflater.setRaw(true);
                inflater.setStreaming(true);
            } else {
                inflateSource.append(data, offset, length);
            }
        } catch (java.io.IOException ex) {
            throw new ApiException(ex);
        }
    }

    /**
     * Requires a prior feedInput call, because the inflater is only created there.
     */
    public int readInflated(byte[] buf, int offset, int length) {
        try {
            return inflater.read(buf, offset, length);
        } catch (java.io.IOException ex) {
            throw new ApiException(ex);
        }
    }

    public void closeStreams() {
        try {
            if (deflater != null) {
                deflater.close();
            }
            if (inflater != null) {
                inflater.close();
            }
        } catch (java.io.IOException ex) {
            throw new ApiException(ex);
        }
    }

    public void setCompressionLevel(int level) {
        compressionLevel = level;
    }
}
