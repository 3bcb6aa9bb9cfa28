package AlneLin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed statement (SqlParser.parse). A statement on a #TEMP table holds only its kind and
 * table: its text is run as written on the temporary database.
 */
public class SqlStatement {
    /** The statement forms. */
    public enum Kind {
        SELECT, INSERT, UPDATE, DELETE, GETDELETED, CREATE, DROP
    }

    public Kind kind;
    /** The table the statement reads or writes, without [ ] or " quotes. */
    public String table;
    /** INSERT ... VALUES: the column names, in the order written. */
    public List<String> columns = new ArrayList<String>();
    /** INSERT ... VALUES: one value per column. */
    public List<LiteralToken> values = new ArrayList<LiteralToken>();
    /** UPDATE ... SET: column name to value, in the order written. */
    public Map<String, LiteralToken> sets = new LinkedHashMap<String, LiteralToken>();
    /** The WHERE condition of SELECT, UPDATE, DELETE and GETDELETED; null when there is none. */
    public Criterion where;
    /** SELECT: TOP n or LIMIT n; -1 when there is none. */
    public int limit = -1;
    /**
     * The bulk forms INSERT INTO t SELECT, UPDATE t SELECT and DELETE FROM t SELECT: the SELECT
     * text as "SELECT cols FROM x#TEMP", everything after " FROM " being the #TEMP table; null
     * for the other forms.
     */
    public String bulkSelect;
    SelectQuery selectQuery;
    GetDeletedStatement deletedStatement;

    public SqlStatement(Kind kind, String table) {
        this.kind = kind;
        this.table = table;
    }

    /**
     * The SELECT of a SELECT on a NetSuite table; null for other statements.
     */
    public SelectQuery getSelectStatement() {
        return selectQuery;
    }

    /**
     * The GETDELETED statement; null for other statements.
     */
    public GetDeletedStatement getDeletedStatement() {
        return deletedStatement;
    }

    /**
     * True when the table is a temporary one: its name ends with #TEMP in any case.
     */
    public boolean isTemp() {
        return isTempTable(table);
    }

    static boolean isTempTable(String name) {
        return name != null && name.toUpperCase().endsWith("#TEMP");
    }
}
