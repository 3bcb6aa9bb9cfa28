package AlneLin;

/**
 * Runs one SQL statement for its effect: CREATE TABLE, DROP TABLE, INSERT, UPDATE and DELETE on
 * #TEMP tables run as written on the temporary database and push no rows; INSERT, UPDATE, DELETE
 * and GETDELETED on NetSuite tables run their operation and push on its rows. Inputs as
 * SqlQueryRequest.
 */
public class SqlExecuteRequest extends SqlQueryRequest {
    /** False: statements on #TEMP tables give no rows. */
    @Override
    protected boolean pushesTempRows() {
        return false;
    }
}
