/*
 * Writes tag-keyed output: named ints with a type, strings, long values with a width, bare tags,
 * and an end marker for a tag.
 */
package AlneLin;

public abstract interface TagWriter
{
  public abstract void writeNamedInt(String name, int value, String type);

  public abstract void writeString(int tag, String value);

  public abstract void writeTaggedString(int tag, String value);

  public abstract void writeTag(int tag);

  public abstract void writeLongValue(int tag, long value, int width);

  public abstract void writeEnd(int tag);
}
