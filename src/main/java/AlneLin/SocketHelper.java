package AlneLin;

/**
 * Marks a provider of socket and file helpers.
 */
public interface SocketHelper {
}
