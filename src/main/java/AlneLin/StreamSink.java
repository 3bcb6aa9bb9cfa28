package AlneLin;

/**
 * Marks a channel that can be written.
 */
public interface StreamSink {
}
