package AlneLin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/**
 * Finds classes in one jar file, through a class loader of its own.
 */
public class JarFileTypeFinder implements TypeFinder {
    private final URLClassLoader loader;

    /** Opens the jar to check it; IOException when it is missing or not a jar. */
    public JarFileTypeFinder(String file, ResourceStore store) throws IOException {
        File f = new File(file);
        new JarFile(f).close();
        loader = new URLClassLoader(new URL[] {f.toURI().toURL()}, getClass().getClassLoader());
    }

    /** type is not used; null when the jar (or the parent loader) lacks the class. */
    public TypeResult findClass(String name, int type) throws SearchException {
        try {
            TypeResult result = new TypeResult();
            result.type = Class.forName(name, true, loader);
            return result;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }
}
