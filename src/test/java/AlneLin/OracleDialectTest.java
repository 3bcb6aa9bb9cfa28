/*
 * Runs SQL built by OracleDialect on an in-memory H2 database in Oracle mode: a paged select with
 * one bind parameter, the plain form with no columns, filter or limit, and a table rename. The
 * table and column names are created quoted and upper-case, matching the quoted names the dialect
 * emits.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OracleDialectTest {
    @Test
    void pagingSelectAndRenameRunInOracleMode() throws Exception {
        OracleDialect dialect = new OracleDialect();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:oracle;MODE=Oracle")) {
            c.createStatement().execute("CREATE TABLE \"ITEMS\" (\"ID\" NUMBER PRIMARY KEY, \"NAME\" VARCHAR2(10))");
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO \"ITEMS\" VALUES (?, ?)")) {
                for (int i = 1; i <= 6; i++) {
                    ins.setInt(1, i);
                    ins.setString(2, "n" + i);
                    ins.executeUpdate();
                }
            }
            // With rows 1 to 6 and ? bound to 1, "ID" > 1 leaves n2 to n6; RowLimit(1, 3) skips n2
            // and fetches n3, n4 and n5. The expected suffix has two spaces before FETCH.
            String sql = dialect.buildSelect(new SelectStatement("ITEMS", new String[] {"NAME"}, "\"ID\" > ?", new RowLimit(1, 3)));
            assertTrue(sql.endsWith("OFFSET 1 ROWS  FETCH FIRST 3 ROWS ONLY"), sql);
            List<String> names = new ArrayList<String>();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
            }
            assertEquals(List.of("n3", "n4", "n5"), names);
            // A null column list, a null filter and RowLimit(0, 0) give a plain SELECT * with no
            // paging clause.
            assertEquals("SELECT * FROM \"ITEMS\"", dialect.buildSelect(new SelectStatement("ITEMS", null, null, new RowLimit(0, 0))));

            c.createStatement().execute(dialect.renameTableSql("ITEMS", "GOODS"));
            // COUNT(*) always returns one row, so this passes exactly when the query on GOODS
            // runs, that is, when the renamed table exists.
            assertTrue(c.createStatement().executeQuery("SELECT COUNT(*) FROM \"GOODS\"").next());
        }
    }
}
