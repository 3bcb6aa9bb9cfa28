package AlneLin;

/**
 * A SELECT of columns from one table, with an optional where clause and row limit.
 */
public class SelectStatement {
    private final String table;
    private final String[] columns;
    private final String where;
    private final RowLimit limit;

    /** columns null or empty selects all; where is SQL (values as parameters) or null. */
    public SelectStatement(String table, String[] columns, String where, RowLimit limit) {
        this.table = table;
        this.columns = columns;
        this.where = where;
        this.limit = limit;
    }

    /** The row limit, or null for none. */
    public RowLimit getLimit() {
        return limit;
    }

    /** The SELECT without the row limit, names quoted by quoter. */
    public String toSql(IdentifierQuoter quoter) throws Exception {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (columns == null || columns.length == 0) {
            sb.append("*");
        } else {
            for (int i = 0; i < columns.length; i++) {
                sb.append(i > 0 ? ", " : "").append(quoter.quote(columns[i]));
            }
        }
        sb.append(" FROM ").append(quoter.quote(table));
        if (!StringUtils.isEmpty(where)) {
            sb.append(" WHERE ").append(where);
        }
        return sb.toString();
    }
}
