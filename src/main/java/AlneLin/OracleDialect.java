/*
 * SQL dialect supplying type names, capability flags and statement text for the driver named by
 * DRIVER_CLASS. Every numeric type maps to Number, dates and timestamps map to TIMESTAMP, and
 * strings map to VARCHAR2 or CLOB depending on length. Limited selects are built by appending
 * OFFSET and FETCH clauses to the base query. renameTable and buildLimitedSelect are static and
 * take the IdentifierQuoter as an argument.
 */
package AlneLin;

import java.sql.Types;

class OracleDialect extends BaseDialect {

  public static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";

  @Override
  public String timestampTypeName() {
    return "TIMESTAMP";
  }

  @Override
  public String dateTypeName() {
    return "TIMESTAMP";
  }

  @Override
  public String integerTypeName() {
    return "Number";
  }

  @Override
  protected int maxIdentifierLength() {
    // Upper bound on identifier length that this dialect reports to BaseDialect.
    return 31;
  }

  @Override
  public String decimalTypeName() {
    return "Number";
  }

  @Override
  public String floatTypeName() {
    return "Number";
  }

  @Override
  public String doubleTypeName() {
    return "Number";
  }

  @Override
  public String longTypeName() {
    return "Number";
  }

  @Override
  public String stringTypeName(int length) {

    // Example: length 4000 gives VARCHAR2(4000), and length 4001 gives CLOB.
    if (length > 4000) {
      // longer strings are stored as CLOB
      return "CLOB";
    }

    return "VARCHAR2(" + length + ")";
  }

  @Override
  public String parameterMarker() {
    return ":";
  }

  @Override
  public boolean supportsPaging() {
    return true;
  }

  @Override
  public boolean supportsSequences() {
    return false;
  }

  @Override
  public boolean supportsTruncate() {
    return false;
  }

  @Override
  public boolean supportsIdentity() {
    return false;
  }

  @Override
  public int mapSqlType(int type) {

    switch (type) {
      // Any other JDBC type code passes through unchanged.
      case (Types.BOOLEAN):
        // booleans are stored as integers
        return Types.INTEGER;

      default:
        return type;
    }

  }

  @Override
  protected BaseDialect newDialect() {
    return new OracleDialect();
  }

  @Override
  protected String buildSelect(SelectStatement select) throws Exception {

    return OracleDialect.buildLimitedSelect(select, quoter());

  }

  @Override
  public String renameTableSql(String oldName, String newName) throws Exception {
    return renameTable(oldName, newName, quoter());
  }

  /**
   * Both names go through the quoter, so renaming a to b yields ALTER TABLE followed by the quoted
   * a, RENAME TO and the quoted b.
   */
  static String renameTable(String oldName, String newName, IdentifierQuoter quoter) throws Exception {

    StringBuilder sb = new StringBuilder();

    sb.append("ALTER TABLE ");
    sb.append(quoter.quote(oldName));
    sb.append(" RENAME TO ");
    sb.append(quoter.quote(newName));

    return sb.toString();

  }

  
  static String buildLimitedSelect(SelectStatement select, IdentifierQuoter quoter) throws Exception {

    RowLimit limit = select.getLimit();

    // No limit, or a count and offset both zero or below, yields the plain query. Example: offset
    // 20 and count 10 give the query plus " OFFSET 20 ROWS  FETCH FIRST 10 ROWS ONLY"; offset 0
    // and count 10 add only the FETCH clause.
    if (limit != null && (limit.count > 0 || limit.offset > 0)) {

      // Appends "OFFSET n ROWS" and "FETCH FIRST n ROWS ONLY" to the query
      StringBuilder sb = new StringBuilder();

      sb.append(select.toSql(quoter));

      if (limit.offset > 0){

        sb.append(" OFFSET "+limit.offset+" ROWS ");

      }

      if (limit.count > 0) {
        sb.append(" FETCH FIRST "+limit.count+" ROWS ONLY");
      }

      return sb.toString();

    } else {
      return select.toSql(quoter);
    }

  }

  @Override
  public String driverClassName() {
    return DRIVER_CLASS;
  }
}
