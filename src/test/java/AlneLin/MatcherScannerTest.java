/*
 * Checks that MatcherScanner.replaceAll replaces every match and returns input without a match
 * unchanged, and that NameValuePair joins appended values with a space and matches keys without
 * regard to case.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class MatcherScannerTest {
    @Test
    void replacesAllMatchesAndKeepsInputWithoutMatch() {
        Pattern digit = Pattern.compile("\\d");
        assertEquals("a#b#c", new MatcherScanner("a1b2c", digit.matcher("a1b2c")).replaceAll("#"));
        MatcherScanner none = new MatcherScanner("abc", digit.matcher("abc"));
        assertFalse(none.isFound());
        assertEquals("abc", none.replaceAll("#"));
    }

    @Test
    void nameValuePairJoinsValuesAndMatchesKeysIgnoringCase() {
        // The value starts empty, so after appending "a" and "b" the result is "a b" with no
        // leading space.
        NameValuePair pair = new NameValuePair("Key", "");
        pair.appendValue("a");
        pair.appendValue("b");
        assertEquals("a b", pair.getValue());
        assertTrue(pair.isKey("KEY"));
    }
}
