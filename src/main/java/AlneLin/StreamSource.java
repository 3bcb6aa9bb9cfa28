package AlneLin;

/**
 * Marks a channel that can be read.
 */
public interface StreamSource {
}
