/*
 * Checks that a byte holder gathers a slice plus appended bytes, reports position changes at once,
 * and passes its data and an end signal to a listener only on flush and close. A recording
 * listener turns each callback into a string, so the exact order of events can be compared.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BinaryDataHolderTest {
    @Test
    void holdsDataAndReportsToTheListener() {
        List<String> seen = new ArrayList<>();
        BinaryDataHolder h = new BinaryDataHolder(new DataListener() {
            public void onData(byte[] buffer, String name, int type) {
                seen.add("data " + name + " " + new String(buffer));
            }

            public void onEvent(int type, String info) {
                seen.add("event " + info);
            }

            public void onEnd() {
                seen.add("end");
            }
        });
        h.setName("n");
        // Offset 2 and length 3 take "abc" from "xxabcxx"; writeBytes then appends "de", giving
        // five bytes.
        h.setBytesRange("xxabcxx".getBytes(), 2, 3);
        h.writeBytes("de".getBytes());
        assertEquals("abcde", h.getText());
        h.setPosition(5);
        assertEquals("5", h.getProperty("position"));
        h.flush();
        h.close();
        // The event comes first because setPosition reports right away, while the data waits for
        // flush.
        assertEquals(List.of("event 5", "data n abcde", "end"), seen);

        // Once closed, with five bytes held, position 6 is refused; an unknown property name also
        // throws instead of returning null.
        assertThrows(ApiRuntimeException.class, () -> h.setPosition(6));
        assertThrows(ApiRuntimeException.class, () -> h.getProperty("nothing"));
    }
}
