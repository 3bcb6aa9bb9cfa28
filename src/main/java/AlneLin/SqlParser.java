/*
 * Turns one SQL text into a SqlStatement in two passes: the constructor splits the whole text into
 * a token list that always ends with one END token, then a recursive-descent reader walks that
 * list with a cursor that only moves forward. Each grammar rule reads tokens through the accept,
 * expect and peek helpers, and every mismatch goes through fail, which reports the token at the
 * cursor. The static parameters method uses only the tokenizer, to find @names outside quotes.
 * SELECT, INSERT, UPDATE and DELETE on a #TEMP table stop after the table name and return at once,
 * as CREATE does, so the end-of-query check is not made for them.
 */
package AlneLin;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the statements the driver issues and handles into a SqlStatement:
 * <pre>
 * SELECT [TOP n] * | item [[AS] alias], ... FROM t [WHERE cond] [LIMIT n]
 *     item: column | COUNT(*) | fn(arg, ...) | CAST(x AS type[(n)])
 * INSERT INTO t (c, ...) VALUES (v, ...)      UPDATE t SET c = v, ... [WHERE cond]
 * DELETE FROM t [WHERE cond]                  GETDELETED FROM t [WHERE cond]
 * INSERT INTO t SELECT cols FROM x#TEMP       UPDATE t SELECT cols FROM x#TEMP
 * DELETE FROM t SELECT cols FROM x#TEMP       CREATE TABLE [IF NOT EXISTS] t ...
 * DROP TABLE [IF EXISTS] t
 * cond: OR of ANDs (AND binds tighter) of (cond) | col op value | col [NOT] LIKE value
 *     | col IS [NOT] NULL, op one of = &lt;&gt; != &lt; &lt;= &gt; &gt;=
 * value: 'text' ('' is a quote) | number | @name | NULL | TRUE | FALSE
 * </pre>
 * Identifiers hold letters, digits, _, # and .; [x] and "x" quote any other name. Keywords are
 * read in any case. On a #TEMP table only the kind and the table are read: the rest of the text
 * is left to the temporary database. Anything else is an InvalidCriteriaException.
 */
public class SqlParser {
    /**
     * Token kinds. END is appended once after the last real token, so peek at the end of the text
     * returns END and never runs off the list.
     */
    private static final int IDENT = 0;
    private static final int STRING = 1;
    private static final int NUMBER = 2;
    private static final int PARAM = 3;
    private static final int SYMBOL = 4;
    private static final int END = 5;
    /**
     * Each operator is padded by spaces so that only whole operators match: a lone "!" token is
     * not found, though "!" stands inside "!=".
     */
    private static final String OPERATORS = " = <> != < <= > >= ";

    private final String sql;
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * Index of the next unread token in tokens; it only moves forward.
     */
    private int pos = 0;

    /**
     * Tokenizing happens here, so an unclosed quote or a bare @ throws before any grammar rule
     * runs, in parse and in parameters alike.
     */
    private SqlParser(String sql) throws SearchException {
        this.sql = sql;
        tokenize();
    }

    /**
     * Parses one statement; a trailing ";" is allowed.
     *
     * @param sql The statement text
     * @return The statement tree
     * @throws SearchException InvalidCriteriaException when the text is not one of the forms
     */
    public static SqlStatement parse(String sql) throws SearchException {
        // The null test comes first so that trim is never called on null.
        if (sql == null || sql.trim().length() == 0) {
            throw new InvalidCriteriaException("Unable to parse the query: the query is empty.");
        }
        return new SqlParser(sql).statement();
    }

    /**
     * The text of sql with each @name outside quotes turned into ?; found gets those parameters in
     * the order they stand.
     */
    public static String parameters(String sql, List<LiteralToken> found) throws SearchException {
        StringBuilder text = new StringBuilder();
        int last = 0;
        // PARAM tokens come only from an unquoted @, so "x = @id AND y = '@no'" becomes "x = ? AND
        // y = '@no'", and found gets one Parameter token whose text is "@id", with the @ kept.
        for (Token t : new SqlParser(sql).tokens) {
            if (t.type == PARAM) {
                // last is the end of the text already copied; each parameter copies the text
                // before it, then ? in its place.
                text.append(sql, last, t.start).append('?');
                last = t.end;
                found.add(new LiteralToken(t.text, LiteralType.Parameter, false));
            }
        }
        return text.append(sql.substring(last)).toString();
    }

    private SqlStatement statement() throws SearchException {
        SqlStatement st;
        if (accept("SELECT")) {
            // scanFromTable only looks ahead and leaves pos alone, so a SELECT on a NetSuite table
            // is then read from its TOP or first item.
            String from = scanFromTable();
            if (SqlStatement.isTempTable(from)) {
                return new SqlStatement(SqlStatement.Kind.SELECT, from);
            }
            st = select();
        } else if (accept("INSERT")) {
            expect("INTO");
            st = new SqlStatement(SqlStatement.Kind.INSERT, tableName());
            if (st.isTemp()) {
                return st;
            }
            insert(st);
        } else if (accept("UPDATE")) {
            st = new SqlStatement(SqlStatement.Kind.UPDATE, tableName());
            if (st.isTemp()) {
                return st;
            }
            // UPDATE t SELECT ... is the bulk form; anything else must be SET with one or more col
            // = value pairs.
            if (isKeyword(peek(), "SELECT")) {
                st.bulkSelect = bulkSelect();
            } else {
                expect("SET");
                do {
                    String column = identifier("a column name");
                    expectSymbol("=");
                    st.sets.put(column, value());
                } while (acceptSymbol(","));
                st.where = optionalWhere();
            }
        } else if (accept("DELETE")) {
            expect("FROM");
            st = new SqlStatement(SqlStatement.Kind.DELETE, tableName());
            if (st.isTemp()) {
                return st;
            }
            if (isKeyword(peek(), "SELECT")) {
                st.bulkSelect = bulkSelect();
            } else {
                st.where = optionalWhere();
            }
        } else if (accept("GETDELETED")) {
            expect("FROM");
            st = new SqlStatement(SqlStatement.Kind.GETDELETED, tableName());
            st.where = optionalWhere();
            // Built after the WHERE is read, so it holds the same table and condition as st.
            st.deletedStatement = new GetDeletedStatement(st.table, st.where);
        } else if (accept("CREATE")) {
            expect("TABLE");
            // IF is read only together with NOT EXISTS; "IF EXISTS" here fails at EXISTS.
            if (accept("IF")) {
                expect("NOT");
                expect("EXISTS");
            }
            // The column list is read by the temporary database.
            return new SqlStatement(SqlStatement.Kind.CREATE, tableName());
        } else if (accept("DROP")) {
            expect("TABLE");
            if (accept("IF")) {
                expect("EXISTS");
            }
            st = new SqlStatement(SqlStatement.Kind.DROP, tableName());
        } else {
            throw fail("SELECT, INSERT, UPDATE, DELETE, GETDELETED, CREATE or DROP");
        }
        // One optional ";" and then nothing else: in "DELETE FROM t WHERE a = 1 x" the reader
        // fails at "x".
        acceptSymbol(";");
        if (peek().type != END) {
            throw fail("the end of the query");
        }
        return st;
    }

    private SqlStatement select() throws SearchException {
        SelectQuery q = new SelectQuery();
        // rowCount reads both "TOP 5" and "TOP (5)".
        if (accept("TOP")) {
            q.limit = rowCount();
        }
        do {
            q.expressions.add(selectItem());
        } while (acceptSymbol(","));
        expect("FROM");
        q.table = tableName();
        q.where = optionalWhere();
        if (accept("LIMIT")) {
            int n = rowCount();
            // When TOP gave a limit, the smaller of the two wins: TOP 10 ... LIMIT 3 gives 3. A
            // negative limit means TOP was not read, so LIMIT alone sets it.
            q.limit = q.limit < 0 ? n : Math.min(q.limit, n);
        }
        SqlStatement st = new SqlStatement(SqlStatement.Kind.SELECT, q.table);
        st.where = q.where;
        st.limit = q.limit;
        st.selectQuery = q;
        return st;
    }

    private QueryExpression selectItem() throws SearchException {
        if (acceptSymbol("*")) {
            return new QueryExpression("*");
        }
        String name = identifier("a column, a function or *");
        // A name followed by "(" is a function call, e.g. COUNT(*) or UPPER(name).
        QueryExpression e = peekSymbol("(") ? function(name) : new QueryExpression(name);
        if (accept("AS")) {
            e.alias = identifier("an alias");
        } else if (peek().type == IDENT && !isKeyword(peek(), "FROM")) {
            e.alias = next().text;
        }
        return e;
    }

    /**
     * A function call whose name has been read; the arguments are columns, nested calls and
     * literals (the * of COUNT(*) an unquoted one). CAST(x AS type[(n)]) gets the value, the type
     * name and the length ("-1" for none), as FormulaFunction renders it.
     */
    private FormulaFunction function(String name) throws SearchException {
        expectSymbol("(");
        FormulaFunction f = new FormulaFunction(name);
        // CAST gets exactly three arguments: CAST(x AS VARCHAR(20)) gives x, "VARCHAR" and "20",
        // while CAST(x AS INT) gives x, "INT" and "-1".
        if (name.equalsIgnoreCase("CAST")) {
            String value = identifier("a column or a function");
            f.arguments.add(peekSymbol("(") ? function(value) : new QueryExpression(value));
            expect("AS");
            f.arguments.add(identifier("a type name"));
            String length = "-1";
            if (acceptSymbol("(")) {
                length = String.valueOf(rowCount());
                expectSymbol(")");
            }
            f.arguments.add(length);
        } else if (!peekSymbol(")")) {
            do {
                f.arguments.add(argument());
            } while (acceptSymbol(","));
        }
        expectSymbol(")");
        return f;
    }

    private Object argument() throws SearchException {
        if (acceptSymbol("*")) {
            return new LiteralToken("*", LiteralType.UnquotedStr, false);
        }
        Token t = peek();
        // NULL, TRUE and FALSE are identifiers to the tokenizer, so they are left here for value
        // to read as literals and not taken as column names.
        if (t.type == IDENT && !isKeyword(t, "NULL") && !isKeyword(t, "TRUE") && !isKeyword(t, "FALSE")) {
            pos++;
            return peekSymbol("(") ? function(t.text) : new QueryExpression(t.text);
        }
        return value();
    }

    private void insert(SqlStatement st) throws SearchException {
        // INSERT INTO t SELECT ... is the bulk form; otherwise a column list and a VALUES list
        // follow.
        if (isKeyword(peek(), "SELECT")) {
            st.bulkSelect = bulkSelect();
            return;
        }
        expectSymbol("(");
        do {
            st.columns.add(identifier("a column name"));
        } while (acceptSymbol(","));
        expectSymbol(")");
        expect("VALUES");
        expectSymbol("(");
        do {
            st.values.add(value());
        } while (acceptSymbol(","));
        expectSymbol(")");
        // The two lists must pair up one to one: (a, b) VALUES (1) throws.
        if (st.columns.size() != st.values.size()) {
            throw new InvalidCriteriaException("Unable to parse the query: " + st.columns.size() + " columns but "
                    + st.values.size() + " values are given.");
        }
    }

    /**
     * The SELECT of a bulk form, given back as "SELECT cols FROM x#TEMP": the caller reads the
     * text after " FROM " as the table to read and then drop, so nothing may follow the table.
     */
    private String bulkSelect() throws SearchException {
        // next consumes SELECT; its end offset marks where the text of the column list begins.
        Token select = next();
        int start = pos;
        int depth = 0;
        // Skips to the first FROM at parenthesis depth 0, so a FROM inside a parenthesized part of
        // the list does not end it.
        while (peek().type != END && !(depth == 0 && isKeyword(peek(), "FROM"))) {
            depth += peekSymbol("(") ? 1 : peekSymbol(")") ? -1 : 0;
            pos++;
        }
        if (pos == start) {
            throw fail("a select list");
        }
        // The column list is cut from the raw text, so its quotes and spacing reach the temporary
        // database as written.
        String columns = sql.substring(select.end, peek().start).trim();
        expect("FROM");
        String table = tableName();
        // A bulk statement may only read a #TEMP table, since the caller reads that table and then
        // drops it.
        if (!SqlStatement.isTempTable(table)) {
            throw new InvalidCriteriaException("Unable to parse the query: the SELECT of a bulk statement must read a #TEMP table, not "
                    + table + ".");
        }
        return "SELECT " + columns + " FROM " + table;
    }

    /** The table after the first FROM outside parentheses; null when there is none. */
    private String scanFromTable() {
        int depth = 0;
        // The bound stops before END, so tokens.get(i + 1) is always in range.
        for (int i = pos; i < tokens.size() - 1; i++) {
            Token t = tokens.get(i);
            if (t.type == SYMBOL) {
                depth += t.text.equals("(") ? 1 : t.text.equals(")") ? -1 : 0;
            } else if (depth == 0 && isKeyword(t, "FROM")) {
                Token n = tokens.get(i + 1);
                // A quoted name counts as a table too, since quoted names are IDENT tokens.
                return n.type == IDENT ? n.text : null;
            }
        }
        return null;
    }

    private Criterion optionalWhere() throws SearchException {
        return accept("WHERE") ? condition() : null;
    }

    /**
     * OR joins conjunctions, so AND binds tighter: "a = 1 OR b = 2 AND c = 3" gives Or(a = 1,
     * And(b = 2, c = 3)). Chains nest to the left.
     */
    private Criterion condition() throws SearchException {
        Criterion c = conjunction();
        while (accept("OR")) {
            c = new CompoundCriterion(c, LogicalOperator.Or, conjunction());
        }
        return c;
    }

    private Criterion conjunction() throws SearchException {
        Criterion c = predicate();
        while (accept("AND")) {
            c = new CompoundCriterion(c, LogicalOperator.And, predicate());
        }
        return c;
    }

    private Criterion predicate() throws SearchException {
        if (acceptSymbol("(")) {
            Criterion c = condition();
            expectSymbol(")");
            return c;
        }
        QueryExpression column = new QueryExpression(identifier("a column name or ("));
        if (accept("IS")) {
            // IS NOT NULL and IS NULL both keep NULL as the value, and the operator text tells
            // them apart.
            String op = accept("NOT") ? "IS NOT" : "IS";
            expect("NULL");
            return new SimpleCriterion(column, op, new LiteralToken("NULL", LiteralType.Null, false));
        }
        if (accept("NOT")) {
            expect("LIKE");
            return new SimpleCriterion(column, "NOT LIKE", value());
        }
        if (accept("LIKE")) {
            return new SimpleCriterion(column, "LIKE", value());
        }
        Token t = peek();
        if (t.type != SYMBOL || OPERATORS.indexOf(" " + t.text + " ") < 0) {
            throw fail("a comparison operator");
        }
        pos++;
        // "!=" becomes "<>", so later code sees only one spelling of not-equal.
        return new SimpleCriterion(column, t.text.equals("!=") ? "<>" : t.text, value());
    }

    private LiteralToken value() throws SearchException {
        Token t = peek();
        // The tokenizer reads no sign, so "-" followed by a number becomes one negative number
        // here. If "-" is the last real token, pos + 1 is END and the test fails.
        if (t.type == SYMBOL && t.text.equals("-") && tokens.get(pos + 1).type == NUMBER) {
            pos += 2;
            return new LiteralToken("-" + tokens.get(pos - 1).text, LiteralType.Number, false);
        }
        if (t.type == STRING || t.type == NUMBER || t.type == PARAM) {
            pos++;
            LiteralType type = t.type == STRING ? LiteralType.Str : t.type == NUMBER ? LiteralType.Number : LiteralType.Parameter;
            // Only single-quoted strings are flagged as quoted.
            return new LiteralToken(t.text, type, t.type == STRING);
        }
        if (accept("NULL")) {
            return new LiteralToken("NULL", LiteralType.Null, false);
        }
        if (isKeyword(t, "TRUE") || isKeyword(t, "FALSE")) {
            pos++;
            // TRUE and FALSE become lower-case unquoted text, so "True" and "TRUE" give the same
            // literal.
            return new LiteralToken(t.text.toLowerCase(), LiteralType.UnquotedStr, false);
        }
        throw fail("a value ('text', a number, @parameter or NULL)");
    }

    private int rowCount() throws SearchException {
        boolean paren = acceptSymbol("(");
        Token t = peek();
        // At most 9 digits and no fraction keeps parseInt within int range: "999999999" passes,
        // while "1.5" and a 10-digit count fail.
        if (t.type != NUMBER || !t.text.matches("\\d{1,9}")) {
            throw fail("a whole number");
        }
        pos++;
        if (paren) {
            expectSymbol(")");
        }
        return Integer.parseInt(t.text);
    }

    private String tableName() throws SearchException {
        return identifier("a table name");
    }

    private String identifier(String what) throws SearchException {
        if (peek().type != IDENT) {
            throw fail(what);
        }
        return next().text;
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        Token t = tokens.get(pos);
        // next never moves past END, so calls at the end keep returning END.
        if (t.type != END) {
            pos++;
        }
        return t;
    }

    private static boolean isKeyword(Token t, String keyword) {
        // Quoted identifiers never count as keywords, so [SELECT] or "FROM" can be used as a name.
        return t.type == IDENT && !t.quoted && t.text.equalsIgnoreCase(keyword);
    }

    private boolean accept(String keyword) {
        if (isKeyword(peek(), keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws SearchException {
        if (!accept(keyword)) {
            throw fail(keyword);
        }
    }

    private boolean peekSymbol(String symbol) {
        return peek().type == SYMBOL && peek().text.equals(symbol);
    }

    private boolean acceptSymbol(String symbol) {
        if (peekSymbol(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws SearchException {
        if (!acceptSymbol(symbol)) {
            throw fail("\"" + symbol + "\"");
        }
    }

    private InvalidCriteriaException fail(String expected) {
        Token t = peek();
        // The position is 1-based: a failure on the first character reports position 1.
        String found = t.type == END ? "the end of the query" : "\"" + sql.substring(t.start, t.end) + "\"";
        return new InvalidCriteriaException("Unable to parse the query: expected " + expected + " but found " + found
                + " at position " + (t.start + 1) + ".");
    }

    private void tokenize() throws SearchException {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            Token t = new Token();
            // 'x' gives a string, while "x" and [x] give identifiers. Inside '...' or "..." a
            // doubled quote stands for one quote. Inside [...] the first ] always closes.
            if (c == '\'' || c == '"' || c == '[') {
                char close = c == '[' ? ']' : c;
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new InvalidCriteriaException("Unable to parse the query: " + c + " at position " + (start + 1)
                                + " is not closed.");
                    }
                    char d = sql.charAt(i++);
                    if (d == close) {
                        // A closing quote ends the token unless the same quote follows it: 'it''s'
                        // reads as it's.
                        if (close == ']' || i >= n || sql.charAt(i) != close) {
                            break;
                        }
                        i++;
                    }
                    text.append(d);
                }
                t.type = c == '\'' ? STRING : IDENT;
                t.quoted = true;
                t.text = text.toString();
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                while (i < n && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                if (i < n && sql.charAt(i) == '.') {
                    i++;
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                t.type = NUMBER;
            } else if (c == '@' || isNameChar(c)) {
                i++;
                while (i < n && isNameChar(sql.charAt(i))) {
                    i++;
                }
                // A lone @ has no name after it, so it is an error here and not a parameter.
                if (i == start + 1 && c == '@') {
                    throw new InvalidCriteriaException("Unable to parse the query: a parameter name must follow @ at position "
                            + (start + 1) + ".");
                }
                t.type = c == '@' ? PARAM : IDENT;
            } else {
                i++;
                // Only <>, !=, <= and >= are read as two characters; any other character is a
                // symbol of its own.
                String two = i < n ? sql.substring(start, i + 1) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    i++;
                }
                t.type = SYMBOL;
            }
            // Quoted tokens already hold their text without quotes; every other token takes its
            // raw slice of the query.
            if (t.text == null) {
                t.text = sql.substring(start, i);
            }
            t.start = start;
            t.end = i;
            tokens.add(t);
        }
        Token end = new Token();
        end.type = END;
        end.text = "";
        end.start = n;
        end.end = n;
        tokens.add(end);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '.';
    }

    /** One token: its kind, its text (quotes removed) and where it stands in the query. */
    private static class Token {
        int type;
        String text;
        boolean quoted;
        int start;
        int end;
    }
}
