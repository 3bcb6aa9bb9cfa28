package AlneLin;

/**
 * The server a request runs in: its application root folder and the response being written.
 * A host creates one and makes it current through ServerContextHolder.
 */
public class ServerContext {
    private final String root;
    private final ServerResponse response = new ServerResponse();

    public ServerContext(String root) {
        this.root = root;
    }

    /**
     * Resolves a path against the application root; "~/" at the start means the root itself.
     */
    public String resolvePath(String appRelative) {
        String rel = appRelative.startsWith("~/") ? appRelative.substring(2) : appRelative;
        return PathUtil.combine(root, rel);
    }

    public ServerResponse getResponse() {
        return response;
    }
}
