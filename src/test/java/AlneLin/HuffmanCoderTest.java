/*
 * Fuzzes the length-limited Huffman builder over 300 seeded tables, checking that code lengths
 * stay within the limit, form a complete code and decode back unambiguously. Frequencies go into
 * the public array, buildLengths fills lengths and codes, and emitCode writes a symbol's code
 * through the output callback.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class HuffmanCoderTest {
    @Test
    void buildsCompletePrefixCodesWithinTheLimit() throws Exception {
        Random r = new Random(7);
        for (int t = 0; t < 300; t++) {
            // Limits alternate between 7 and 15, with 2 to 121 symbols per table.
            int max = t % 2 == 0 ? 7 : 15;
            int size = 2 + r.nextInt(120);
            HuffmanCoder h = new HuffmanCoder(size, max);
            for (int i = 0; i < size; i++) {
                // Skewed tables give lengths over the limit, to be brought back.
                h.frequencies[i] = (short) (r.nextInt(4) == 0 ? 0 : 1 + (t % 3 == 0 ? r.nextInt(1 << r.nextInt(15)) : r.nextInt(50)));
            }
            // Forces at least two used symbols, so every used symbol gets a code of length 1 or
            // more.
            h.frequencies[0] = 1;
            h.frequencies[1] = 2;
            h.buildLengths();
            long kraft = 0;
            for (int i = 0; i < size; i++) {
                assertTrue(h.lengths[i] <= max);
                // Only unused symbols get length 0.
                assertEquals(h.frequencies[i] != 0, h.lengths[i] > 0);
                // Kraft sum scaled by 2^max: a complete prefix code sums to exactly 2^max; for
                // example, two symbols of length 1 with max 7 give 64 + 64 = 128.
                kraft += h.lengths[i] > 0 ? 1L << (max - h.lengths[i]) : 0;
            }
            assertEquals(1L << max, kraft);
            // Codes go out low bit first; decoding gives the symbols back.
            List<Integer> bits = new ArrayList<>();
            // The callback gets a value and a bit count, and records the bits from bit 0 up.
            h.setOutput((v, n) -> {
                for (int k = 0; k < n; k++) {
                    bits.add((v >> k) & 1);
                }
            });
            for (int i = 0; i < size; i++) {
                if (h.lengths[i] > 0) {
                    h.emitCode(i);
                }
            }
            int pos = 0;
            for (int i = 0; i < size; i++) {
                if (h.lengths[i] > 0) {
                    // Codes were written back to back in symbol order, so the next code starts at
                    // pos plus this length.
                    assertEquals(i, decode(h, bits, pos));
                    pos += h.lengths[i];
                }
            }
        }
    }

    /** The one symbol whose code matches the bits at pos. */
    private static int decode(HuffmanCoder h, List<Integer> bits, int pos) {
        // Every symbol is checked, so a second match fails the prefix-free assertion.
        int found = -1;
        for (int s = 0; s < h.lengths.length; s++) {
            int n = h.lengths[s];
            boolean match = n > 0 && pos + n <= bits.size();
            for (int k = 0; match && k < n; k++) {
                match = ((h.codes[s] >> k) & 1) == bits.get(pos + k);
            }
            if (match) {
                assertEquals(-1, found, "prefix-free");
                found = s;
            }
        }
        return found;
    }
}
