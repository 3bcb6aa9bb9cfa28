package AlneLin;

/**
 * Holds the server context of the running thread; null when no server hosts the library.
 */
public class ServerContextHolder {
    private static final ThreadLocal<ServerContext> CURRENT = new ThreadLocal<ServerContext>();

    public static ServerContext current() {
        return CURRENT.get();
    }

    /**
     * Set by the host for the thread serving a request; null clears it.
     */
    public static void setCurrent(ServerContext server) {
        CURRENT.set(server);
    }
}
