/*
 * Callback that receives a string value together with an integer index.
 */
package AlneLin;

public interface ValueSink {
  void accept(int index, String v);
}
