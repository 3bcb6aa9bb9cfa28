/*
 * Writes tagged output as either a tag with a string or a bare tag.
 */
package AlneLin;

public abstract interface TagValueWriter
{
  public abstract void writeTagString(int tag, String value);

  public abstract void writeTag(int tag);
}
