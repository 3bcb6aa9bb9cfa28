package AlneLin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The database of the #TEMP tables: one H2 database in memory for the process, in MSSQLServer mode
 * (names with #, IF [NOT] EXISTS, '' kept as an empty text) with lower-case names. Statements run
 * one at a time.
 */
public class TempDatabase {
    private static final String URL = "jdbc:h2:mem:nstemp;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final Pattern STRING_TYPE = Pattern.compile("(?i)\\bString\\s*\\(");
    private static Connection connection;

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL);
        }
        return connection;
    }

    /**
     * Runs sql, with String(n) read as VARCHAR(n) and each ? bound to the next of values. A query
     * pushes one row per result row on ctx (column label to value; a NULL value is left out); ctx
     * may be null for a statement.
     */
    public static synchronized void run(String sql, List<String> values, RequestContext2 ctx) throws SearchException {
        String text = STRING_TYPE.matcher(sql).replaceAll("VARCHAR(");
        try (PreparedStatement statement = connection().prepareStatement(text)) {
            for (int i = 0; values != null && i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
            if (statement.execute() && ctx != null) {
                try (ResultSet rows = statement.getResultSet()) {
                    ResultSetMetaData meta = rows.getMetaData();
                    while (rows.next()) {
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            ctx.setOutput(meta.getColumnLabel(i), rows.getString(i));
                        }
                        ctx.pushOutput();
                    }
                }
            }
        } catch (SQLException e) {
            throw new SearchException("TempTable", "Unable to run the statement on the temporary tables: " + StringUtils.getMessage(e));
        }
    }

    /** The first column of the first row of the query sql, with ? bound to values; null for none. */
    public static synchronized String evaluate(String sql, List<String> values) throws SearchException {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new SearchException("TempTable", "Unable to evaluate " + sql + ": " + StringUtils.getMessage(e));
        }
    }
}
