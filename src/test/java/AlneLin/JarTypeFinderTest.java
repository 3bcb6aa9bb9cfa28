/*
 * Builds a one-class jar at run time with the system Java compiler. It then checks that a finder
 * resolves jar names against its base directory, keeps one finder per jar, and looks classes up
 * only within that jar.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarTypeFinderTest {
    @Test
    void findsAClassInAJarRelativeToItsBase(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("sample/InJar.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package sample; public class InJar {}");
        // The compiler writes InJar.class beside its source, and the class is then stored in the
        // jar under its package path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("lib.jar").toFile()))) {
            jar.putNextEntry(new JarEntry("sample/InJar.class"));
            jar.write(Files.readAllBytes(dir.resolve("sample/InJar.class")));
        }

        JarTypeFinder finder = new JarTypeFinder(dir.toString(), null);
        TypeFinder lib = finder.loadJar("lib.jar");
        // A relative name and the absolute path of the same jar give the same finder instance.
        assertSame(lib, finder.loadJar(dir.resolve("lib.jar").toString()));
        assertEquals("sample.InJar", lib.findClass("sample.InJar", 0).type.getName());
        assertNull(lib.findClass("sample.Missing", 0));
        // The base finder does not see classes inside loaded jars, but it still finds platform
        // classes such as String.
        assertNull(finder.findClass("sample.InJar", 0));
        assertSame(String.class, finder.findClass("java.lang.String", 0).type);
        // A jar that does not exist fails with SearchException instead of returning null.
        assertThrows(SearchException.class, () -> finder.loadJar("missing.jar"));
    }
}
