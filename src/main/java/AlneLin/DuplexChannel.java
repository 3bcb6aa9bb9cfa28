/*
 * Joins StreamSource and StreamSink into one type, adding no members.
 */
package AlneLin;

public interface DuplexChannel extends StreamSource, StreamSink
{
}
