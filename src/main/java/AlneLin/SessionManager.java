package AlneLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The pool of logged-in sessions, per connection, shared by every instance. acquire hands out an idle
 * session's cookie (logging in when there is none), release makes it idle again, renew drops it.
 */
public class SessionManager {
    private static final Hashtable<String, Vector<String>> idle = new Hashtable<String, Vector<String>>();
    /** Cookies handed out and not yet released, with their pool key. */
    private static final Hashtable<String, String> busy = new Hashtable<String, String>();

    /** A cookie for the context's connection: an idle pooled one, else one from a new login with params. */
    public String acquire(RequestContext2 ctx, ItemFields params) throws SearchException {
        String key = ConnectionUtil.getConnection(ctx);
        synchronized (idle) {
            Vector<String> pool = idle.get(key);
            if (pool != null && !pool.isEmpty()) {
                String cookie = pool.remove(0);
                busy.put(cookie, key);
                return cookie;
            }
        }
        final Vector<ItemFields> rows = new Vector<ItemFields>();
        ctx.execute(new LoginRequest(), params, rows::add);
        String cookie = rows.isEmpty() ? null : rows.elementAt(0).getValue("cookies");
        if (StringUtils.isEmpty(cookie)) {
            throw new SearchException("INVALID_LOGIN", "Error Code: INVALID_LOGIN The login gave no session cookie.");
        }
        busy.put(cookie, key);
        return cookie;
    }

    /** Drops the session of cookie from the pool. */
    public void renew(String cookie) {
        synchronized (idle) {
            busy.remove(cookie);
            for (Vector<String> pool : idle.values()) {
                pool.remove(cookie);
            }
        }
    }

    /** Makes a handed-out session idle again; "" and dropped cookies are ignored. */
    public void release(String cookie) {
        synchronized (idle) {
            String key = cookie == null ? null : busy.remove(cookie);
            if (key != null) {
                Vector<String> pool = idle.get(key);
                if (pool == null) {
                    pool = new Vector<String>();
                    idle.put(key, pool);
                }
                pool.add(cookie);
            }
        }
    }
}
