/*
 * Checks that RollingFileOutputStream fills each file up to a byte limit and then moves on,
 * putting a two-digit index where the path has "??", and that it refuses an existing file when
 * overwrite is false.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollingFileOutputStreamTest {
    @TempDir
    Path dir;

    @Test
    void rollsToTheNextIndexAtTheLimit() throws Exception {
        String path = dir.resolve("log??.txt").toString();
        RollingFileOutputStream out = new RollingFileOutputStream(path, 10, false);
        // 26 bytes with a limit of 10 split as 10 into log00, 10 into log01 and 6 into log02.
        out.write("abcdefghijklmnopqrstuvwxyz".getBytes());
        out.close();
        assertEquals("abcdefghij", Files.readString(dir.resolve("log00.txt")));
        assertEquals("klmnopqrst", Files.readString(dir.resolve("log01.txt")));
        assertEquals("uvwxyz", Files.readString(dir.resolve("log02.txt")));
        // Without overwrite an existing file is refused.
        FileException ex = assertThrows(FileException.class, () -> new RollingFileOutputStream(path, 10, false));
        // The refusal is expected to carry code 8.
        assertEquals(8, ex.getCode());
    }
}
