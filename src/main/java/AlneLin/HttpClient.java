package AlneLin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain GETs of the schema files (HTTPS trusts through the standard javax.net.ssl settings).
 */
public class HttpClient {
    private static String mode = "";

    /** Stores the authentication mode of the next requests; "NONE" and "" send anonymous GETs. */
    public static void setMode(String m) {
        mode = m == null ? "" : m;
    }

    /** The UTF-8 body of a GET; an answer other than 2xx gives a SearchException. */
    public static String get(String url) throws SearchException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new SearchException("HTTP", status + " " + conn.getResponseMessage() + " " + url);
            }
            return readAll(conn.getInputStream());
        } catch (IOException e) {
            throw new SearchException("HTTP", "Unable to get " + url + ": " + StringUtils.getMessage(e));
        }
    }

    static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
