package AlneLin;

/**
 * A class found by a TypeFinder.
 */
public class TypeResult {
    public Class type;
}
