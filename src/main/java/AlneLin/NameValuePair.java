/*
 * Holds one string key and one string value, both empty by default, with accessors, space-joined
 * appends and case-insensitive key matching.
 */
package AlneLin;

/**
 * <p>A type-safe convenience class for accessing name/value pairs as
 * attribute-access methods.
 *
 */

public class NameValuePair extends PairBase {
  private String key = "";
  private String value = "";

  public NameValuePair() {
    this("","");
  }

  public NameValuePair(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void appendValue(String valueExt) {
    // The separator is added only to a non-empty value: "a" plus "b" gives "a b", while "" plus
    // "b" gives "b".
    if (value.length() > 0) {
      value += " ";
    }
    value += valueExt;
  }

  public boolean isKey(String key) {
    // The comparison ignores case, so "Name" matches "name"; it is called on the argument, so a
    // null argument throws NullPointerException.
    return key.equalsIgnoreCase(this.key);
  }
}
