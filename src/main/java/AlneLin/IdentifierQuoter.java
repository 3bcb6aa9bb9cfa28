package AlneLin;

/**
 * Quotes SQL identifiers the SQL standard way: in double quotes, an embedded double quote doubled.
 */
public class IdentifierQuoter {
    public String quote(String name) throws Exception {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
