package AlneLin;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A type finder that loads Jar files relative to a base directory and finds classes through the current class loader.
 */
class JarTypeFinder implements TypeFinder {
  private String baseDir;
  private Hashtable jarCache = new Hashtable(); // cache of loaded jar finders
  private ResourceStore resourceStore;

  public JarTypeFinder(String baseDir, ResourceStore resourceStore) {
    this.baseDir = baseDir;
    this.resourceStore = resourceStore;
  }

  public TypeFinder loadJar(String path) throws SearchException {
    String fileName = path;

    // Relative paths are resolved against baseDir. The cache is keyed by the resolved path, so
    // each jar is opened once.
    if (isRelativePath(fileName))
      fileName = PathUtil.combine(baseDir, path);

    JarFileTypeFinder jfr = (JarFileTypeFinder)jarCache.get(fileName);

    if (jfr == null) {
      try {
        jfr = new JarFileTypeFinder(fileName, resourceStore);
        jarCache.put(fileName, jfr);
      }
      catch (IOException e) {
        // The IOException becomes a SearchException that names the file.
        throw new SearchException("rsb:typefinder", "Could not load Jar file '" + fileName + "'. Reason: " + e.getMessage());
      }
    }

    return jfr;
  }

  public TypeResult findClass(String className, int type) 
      throws SearchException {
 
    TypeResult result = new TypeResult();

    // Search in the current class loader
    try {
      // Ignores type and the loaded jars. The class is initialized on load, and a missing class
      // gives null, not an exception.
      result.type = Class.forName(className, true, getClass().getClassLoader());

      return result;
    }
    catch (ClassNotFoundException e) { ; }
    catch (NoClassDefFoundError e) { ; }


    return null;
  }

  // private methods

  private boolean isRelativePath(String path) {
    File f = new File(path);
    return !f.isAbsolute();
  }
}
