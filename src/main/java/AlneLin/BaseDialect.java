package AlneLin;

/**
 * The SQL of one database: its type names, parameter marker, features, paging SELECT and table
 * rename.
 */
public abstract class BaseDialect {
    private static final IdentifierQuoter STANDARD_QUOTER = new IdentifierQuoter();

    public abstract String timestampTypeName();

    public abstract String dateTypeName();

    public abstract String integerTypeName();

    public abstract String decimalTypeName();

    public abstract String floatTypeName();

    public abstract String doubleTypeName();

    public abstract String longTypeName();

    public abstract String stringTypeName(int length);

    public abstract String parameterMarker();

    public abstract String driverClassName();

    /** Identifiers must be shorter than this. */
    protected abstract int maxIdentifierLength();

    public abstract boolean supportsPaging();

    public abstract boolean supportsSequences();

    public abstract boolean supportsTruncate();

    public abstract boolean supportsIdentity();

    /** The java.sql.Types code used to store values of the given one. */
    public abstract int mapSqlType(int type);

    protected abstract BaseDialect newDialect();

    protected abstract String buildSelect(SelectStatement select) throws Exception;

    public abstract String renameTableSql(String oldName, String newName) throws Exception;

    /** The SQL standard quoter. */
    IdentifierQuoter quoter() {
        return STANDARD_QUOTER;
    }
}
