/*
 * Checks that ProfileStore saves settings to a file under its root folder, that a fresh store
 * reads them back, that delete removes a setting, and how it handles a failed save, an unreadable
 * file and an unknown action. The run helper sends an action and settings prefixed "profile:"
 * through a RequestContext2 wrapped around an empty one, and expects exactly one row back.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileStoreTest {
    @TempDir
    Path dir;

    /**
     * Settings come in name/value pairs and are stored under "profile:" + name.
     */
    private ItemFields run(ProfileStore store, String action, String... settings) throws SearchException {
        ItemFields in = new ItemFields();
        in.setValue("action", action);
        for (int i = 0; i < settings.length; i += 2) {
            in.setValue("profile:" + settings[i], settings[i + 1]);
        }
        List<ItemFields> rows = new ArrayList<>();
        store.execute(new RequestContext2(new RequestContext2(new ItemFields()), in, rows::add));
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    void updatesReadsBackFromItsFileAndDeletes() throws Exception {
        Files.createDirectories(dir.resolve("WEB-INF"));
        ProfileStore store = new ProfileStore(dir.toString());
        run(store, "update", "color", "red & blue", "size", "10");
        // The value is stored XML-escaped in the file under DEFAULT_PROFILE_PATH.
        assertTrue(Files.readString(dir.resolve(ProfileStore.DEFAULT_PROFILE_PATH)).contains("<color>red &amp; blue</color>"));

        ProfileStore fresh = new ProfileStore(dir.toString());
        // The lookup uses COLOR for a setting saved as color, so names are expected to match
        // without regard to case.
        assertEquals("red & blue", fresh.getSetting("COLOR"));
        ItemFields row = run(fresh, "get");
        assertEquals("10", row.getValue("profile:size"));

        // Deleting size leaves it out of the returned row but keeps color; a new store reading the
        // file must not find size either.
        row = run(fresh, "delete", "size", "");
        assertNull(row.getValue("profile:size"));
        assertEquals("red & blue", row.getValue("profile:color"));
        assertNull(new ProfileStore(dir.toString()).getSetting("size"));
    }

    @Test
    void failedSaveOrUnreadableFileLeavesTheStoredSettingsAndUnknownActionFails() throws Exception {
        // With a null root the store takes its folder from the current ServerContext; the finally
        // block clears it so later tests don't see it.
        ServerContextHolder.setCurrent(new ServerContext(dir.toString()));
        try {
            Files.createDirectories(dir.resolve("WEB-INF"));
            ProfileStore store = new ProfileStore(null);
            run(store, "update", "a", "1");
            // A name such as 1x cannot be an XML element name, and the update is expected to fail;
            // the store then has no such setting, and later updates still save.
            assertThrows(SearchException.class, () -> run(store, "update", "1x", "bad"));
            assertNull(store.getSetting("1x"));
            run(store, "update", "b", "2");
            assertEquals("2", new ProfileStore(null).getSetting("b"));
            assertThrows(SearchException.class, () -> run(store, "merge"));
            Path file = dir.resolve(ProfileStore.DEFAULT_PROFILE_PATH);
            // The file is cut off before the root element closes; loading it must fail, and the
            // file must keep its content.
            Files.writeString(file, "<RSSBusGlobalProfile><a>1</a>");
            assertThrows(SearchException.class, () -> run(new ProfileStore(null), "update", "c", "3"));
            assertEquals("<RSSBusGlobalProfile><a>1</a>", Files.readString(file));
        } finally {
            ServerContextHolder.setCurrent(null);
        }
    }
}
