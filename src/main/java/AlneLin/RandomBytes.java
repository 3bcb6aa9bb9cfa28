package AlneLin;

import java.security.SecureRandom;

/**
 * Random bytes for keys and IVs, from the JDK's SecureRandom.
 */
final class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomBytes() {
    }

    static byte[] generate(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
