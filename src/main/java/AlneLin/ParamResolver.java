package AlneLin;

import java.util.List;

/**
 * Finds statement parameters by name.
 */
public class ParamResolver {
    /**
     * The ParamValue of params named name (as written, @name), in any case; null when absent.
     */
    public static ParamValue find(List params, String name) {
        if (params == null || name == null) {
            return null;
        }
        for (Object o : params) {
            ParamValue p = (ParamValue) o;
            if (name.equalsIgnoreCase(p.name)) {
                return p;
            }
        }
        return null;
    }
}
