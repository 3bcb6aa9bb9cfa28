package AlneLin;

/**
 * Finds a class by name.
 */
public interface TypeFinder {
    /** Returns the class found, or null. */
    TypeResult findClass(String name, int type) throws SearchException;
}
