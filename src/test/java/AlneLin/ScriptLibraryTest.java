/*
 * Checks that the script library looked up by connector name serves a fixed set of scripts, finds
 * a name whatever its case, and that every script it serves has balanced script tags and no ">+"
 * sequence.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScriptLibraryTest {
    private static int count(String s, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence, even one at the very end; part is read as a regular expression.
        return s.split(part, -1).length - 1;
    }

    @Test
    void returnsWellFormedScriptsByName() throws Exception {
        ScriptLibrary lib = ScriptLibrary.forConnector("netsuite");
        assertEquals(14, lib.listScriptNames().length);
        assertTrue(lib.getScript("MyRoles.rsd").contains("title=\"MyRoles\""));
        // assertSame expects the default library and the "netsuite" one to hand out the very same
        // string, and the name lookup to ignore case.
        assertSame(lib.getScript("sys_data.rsd"), ScriptLibrary.getDefault().getScript("SYS_DATA.RSD"));
        assertNull(lib.getScript("none.rsd"));
        assertEquals(0, ScriptLibrary.forConnector("other").listScriptNames().length);
        for (String name : lib.listScriptNames()) {
            String s = lib.getScript(name);
            // The script name is the failure message, so a mismatch points at the script with
            // unbalanced tags.
            assertEquals(count(s, "<rsb:script"), count(s, "</rsb:script>"), name);
            assertFalse(s.contains(">+"), name);
        }
    }
}
