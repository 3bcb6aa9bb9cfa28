/*
 * Reads and writes string values by name, and lists the names it holds.
 */
package AlneLin;

public interface AttributeStore {
   public abstract String[] listNames ();
   public abstract String getValue (String name);
   public abstract void setValue (String name, String value);
}
