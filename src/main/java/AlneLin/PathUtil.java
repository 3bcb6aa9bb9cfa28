/*
 * Joins rel onto base; a null base returns rel unchanged.
 */
package AlneLin;

import java.io.File;

/**
 * Path helpers.
 */
public class PathUtil {
    public static String combine(String base, String rel) {
        return base == null ? rel : new File(base, rel).getPath();
    }
}
