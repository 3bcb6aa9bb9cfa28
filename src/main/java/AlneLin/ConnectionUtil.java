package AlneLin;

/**
 * Reads the connection settings (the "_connection" item) of a context.
 */
public class ConnectionUtil {
    private static final String[] IDENTITY = {"account", "email", "role", "webservicesurl", "version", "usesandbox"};

    /** The connection settings of ctx. */
    static ItemFields settings(RequestContext2 ctx) {
        return ((LanguageService) ctx.getService("language.service")).getTemplate("_connection");
    }

    /** The identity of the connection: account|email|role|webservicesurl|version|usesandbox. */
    public static String getConnection(RequestContext2 ctx) {
        ItemFields connection = settings(ctx);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < IDENTITY.length; i++) {
            String value = connection.getValue(IDENTITY[i]);
            sb.append(i > 0 ? "|" : "").append(value == null ? "" : value);
        }
        return sb.toString();
    }

    /** Copies every connection setting onto item, overwriting. */
    public static void applyConnection(RequestContext2 ctx, ItemFields item) {
        StringUtils.copyInto(settings(ctx), item, false);
    }
}
