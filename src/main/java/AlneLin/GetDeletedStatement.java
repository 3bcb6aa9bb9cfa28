package AlneLin;

/**
 * A parsed GETDELETED FROM table WHERE condition.
 */
public class GetDeletedStatement {
    public String table;
    /** The WHERE condition; null when there is none. */
    public Criterion where;

    public GetDeletedStatement(String table, Criterion where) {
        this.table = table;
        this.where = where;
    }
}
