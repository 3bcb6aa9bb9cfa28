/*
 * Checks that compressed chunks are raw deflate data that the platform Inflater can read, and that
 * the codec's own decompressor keeps its state across split input. Both codecs and the Inflater
 * live across three chunks, so each chunk must continue the stream left by the one before.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class DeflateCodecTest {
    /**
     * Seeded random text over ten characters, repeatable between runs and compressible.
     */
    static byte[] text(int n, long seed) {
        Random r = new Random(seed);
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) "abcdefgh \n".charAt(r.nextInt(10));
        }
        return b;
    }

    @Test
    void compressInflatesRawAndDecompressReadsBackAcrossCalls() throws Exception {
        DeflateCodec writer = new DeflateCodec();
        DeflateCodec reader = new DeflateCodec();
        // Nowrap mode expects no zlib header or checksum; this Inflater is never reset between
        // chunks.
        Inflater raw = new Inflater(true);
        for (int k = 0; k < 3; k++) {
            byte[] in = text(3000 + k * 700, k);
            byte[] z = writer.compressRange(in, 0, in.length);
            // One spare byte in the buffer lets the length check show that nothing beyond the
            // input comes out.
            byte[] out = new byte[in.length + 1];
            raw.setInput(z);
            assertEquals(in.length, raw.inflate(out));
            assertArrayEquals(in, Arrays.copyOf(out, in.length));
            // Fed in two parts, the first inflating what it can.
            byte[] first = reader.decompress(z, 0, 7);
            byte[] rest = reader.decompress(z, 7, z.length - 7);
            byte[] both = Arrays.copyOf(first, first.length + rest.length);
            System.arraycopy(rest, 0, both, first.length, rest.length);
            assertArrayEquals(in, both);
        }
        // closeStreams is called on both codecs once all chunks are done.
        writer.closeStreams();
        reader.closeStreams();
    }
}
