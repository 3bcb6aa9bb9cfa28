/*
 * Parses SQL text with SqlParser and walks the statement objects it builds: select lists, WHERE
 * trees, INSERT, UPDATE, DELETE and GETDELETED statements, bulk forms that read from a #TEMP
 * select, #TEMP statements, and inputs it must reject. The helpers leaf and node cast a criterion
 * and check it in one step, so each tree is asserted from the top down. Every rejection is
 * expected as an InvalidCriteriaException with a fixed message prefix.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SqlParserTest {

    /**
     * The cast fails with ClassCastException if a compound node sits where a leaf was expected;
     * the leaf is returned so the caller can check its value further.
     */
    private static SimpleCriterion leaf(Criterion c, String column, String op, String text) {
        SimpleCriterion s = (SimpleCriterion) c;
        assertEquals(column, s.column.name);
        assertEquals(op, s.operator);
        assertEquals(text, s.value.text);
        return s;
    }

    /**
     * Checks only the operator; the caller goes on into left and right.
     */
    private static CompoundCriterion node(Criterion c, LogicalOperator op) {
        CompoundCriterion cc = (CompoundCriterion) c;
        assertEquals(op, cc.operator);
        return cc;
    }

    @Test
    void selectGivesTheTreeTheSearchBuilderReads() throws Exception {
        // The query carries both TOP 10 and LIMIT 5, a bracketed name with a space, a doubled
        // quote, IS NOT NULL, != and a parameter, so one parse covers most of the grammar.
        SqlStatement st = SqlParser.parse("select top 10 InternalId, [Company Name] AS name, COUNT(*) FROM Customer "
                + "WHERE (CompanyName LIKE 'O''B%' OR Email IS NOT NULL) AND InternalId != 5 AND DateCreated >= @from LIMIT 5;");
        SelectQuery q = st.getSelectStatement();
        assertEquals(SqlStatement.Kind.SELECT, st.kind);
        assertEquals("Customer", q.table);
        // With both TOP 10 and LIMIT 5 present, the limit read back is 5.
        assertEquals(5, q.limit);
        assertNull(st.getDeletedStatement());
        // A column without AS has an empty alias, not null.
        assertEquals("", q.expressions.get(0).alias);
        // The brackets are dropped and the inner space is kept.
        assertEquals("Company Name", q.expressions.get(1).name);
        assertEquals("name", q.expressions.get(1).alias);
        FormulaFunction count = (FormulaFunction) q.expressions.get(2);
        assertEquals(ExpressionType.Formula, count.expressionType);
        assertEquals("COUNT(*)", count.toExpressionString());

        // Three conditions joined by AND nest to the left, ((group AND InternalId) AND
        // DateCreated), so the last condition is the right child of the root.
        CompoundCriterion top = node(q.where, LogicalOperator.And);
        SimpleCriterion from = leaf(top.right, "DateCreated", ">=", "@from");
        assertTrue(from.value.isParameter());
        // The parameter text keeps its case; ParamResolver finds "@FROM" for "@from", so the
        // lookup ignores case.
        assertEquals("2024", ParamResolver.find(List.of(new ParamValue("@FROM", "2024")), from.value.text).value);
        CompoundCriterion inner = node(top.left, LogicalOperator.And);
        // The != written in the query comes back as <>.
        leaf(inner.right, "InternalId", "<>", "5");
        CompoundCriterion or = node(inner.left, LogicalOperator.Or);
        // The doubled quote in 'O''B%' is unescaped to one quote, and the % wildcard stays in the
        // value.
        assertEquals(LiteralType.Str, leaf(or.left, "CompanyName", "LIKE", "O'B%").value.literalType);
        // IS NOT NULL becomes the two-word operator "IS NOT" with a Null literal as its value.
        assertEquals(LiteralType.Null, leaf(or.right, "Email", "IS NOT", "NULL").value.literalType);

        // AND binds tighter than OR, as the aggregate reload sends it.
        CompoundCriterion reload = node(SqlParser.parse("SELECT * FROM Customer_addressBookList WHERE internalid='1' "
                + "OR internalid='2' AND PushExactNetSuiteAggregates='true'").where, LogicalOperator.Or);
        leaf(reload.left, "internalid", "=", "1");
        leaf(node(reload.right, LogicalOperator.And).right, "PushExactNetSuiteAggregates", "=", "true");

        FormulaFunction cast = (FormulaFunction) SqlParser.parse("SELECT CAST(UPPER(Name) AS VARCHAR(10)) c, "
                + "LEFT(Name, 2) FROM Customer").getSelectStatement().expressions.get(0);
        // Nested calls and the CAST target type are printed back in one canonical form, and an
        // alias written without AS is still read.
        assertEquals("CAST(UPPER(Name) AS VARCHAR(10))", cast.toExpressionString());
        assertEquals("c", cast.alias);
    }

    @Test
    void writesAndGetDeleted() throws Exception {
        SqlStatement ins = SqlParser.parse("INSERT INTO Customer (CompanyName, Balance) VALUES ('A', -2.5)");
        assertEquals(List.of("CompanyName", "Balance"), ins.columns);
        // The minus sign is read as part of the number literal, not as an operator.
        assertEquals("-2.5", ins.values.get(1).text);
        assertEquals(LiteralType.Number, ins.values.get(1).literalType);
        // bulkSelect stays null for the VALUES form and is set only for the INSERT … SELECT form.
        assertNull(ins.bulkSelect);

        SqlStatement upd = SqlParser.parse("UPDATE Customer SET CompanyName = 'B', Phone = NULL WHERE InternalId = 3");
        // sets is keyed by column name, and NULL is kept as a Null literal rather than as text.
        assertEquals("B", upd.sets.get("CompanyName").text);
        assertEquals(LiteralType.Null, upd.sets.get("Phone").literalType);
        leaf(upd.where, "InternalId", "=", "3");

        SqlStatement del = SqlParser.parse("DELETE FROM Customer WHERE InternalId = @id");
        assertEquals(SqlStatement.Kind.DELETE, del.kind);
        assertTrue(((SimpleCriterion) del.where).value.isParameter());

        GetDeletedStatement gd = SqlParser.parse("GETDELETED FROM Customer WHERE LastModifiedDate > '2024-01-01' "
                + "AND LastModifiedDate < '2024-02-01'").getDeletedStatement();
        assertEquals("Customer", gd.table);
        leaf(node(gd.where, LogicalOperator.And).right, "LastModifiedDate", "<", "2024-02-01");
    }

    @Test
    void bulkAndTempForms() throws Exception {
        // Each pair is a bulk statement and the select text expected in bulkSelect; the newline
        // inside the column list is kept, the one before FROM comes back as a space, and a
        // lower-case #temp is accepted.
        String[][] bulk = {
            {"INSERT INTO Customer SELECT CompanyName,\n Email FROM Customer#TEMP", "SELECT CompanyName,\n Email FROM Customer#TEMP"},
            {"UPDATE Customer SELECT * FROM c#TEMP", "SELECT * FROM c#TEMP"},
            {"DELETE FROM Customer SELECT InternalId\nFROM c#temp", "SELECT InternalId FROM c#temp"},
        };
        for (String[] b : bulk) {
            SqlStatement st = SqlParser.parse(b[0]);
            assertEquals("Customer", st.table);
            assertEquals(b[1], st.bulkSelect);
        }
        // All four name a #TEMP table; even the SELECT with || and ORDER BY is kept as a temp
        // statement and gets no SelectQuery tree.
        SqlStatement[] temp = {
            SqlParser.parse("CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (InternalId String(255))"),
            SqlParser.parse("DROP TABLE IF EXISTS LastResultInfo#TEMP"),
            SqlParser.parse("INSERT INTO LastResultInfo#TEMP (InternalId) VALUES ('1')"),
            SqlParser.parse("SELECT a || b, COUNT(*) FROM LastResultInfo#TEMP ORDER BY a"),
        };
        for (SqlStatement st : temp) {
            assertTrue(st.isTemp());
            assertEquals("LastResultInfo#TEMP", st.table);
            assertNull(st.getSelectStatement());
        }
        assertEquals(SqlStatement.Kind.CREATE, temp[0].kind);
        assertEquals(SqlStatement.Kind.DROP, temp[1].kind);
    }

    @Test
    void malformedQueriesAreRejected() {
        // In order: empty text, no select list, no value, an unclosed string, a trailing token, a
        // bulk insert from a table that is not #TEMP, two columns with one value, an unclosed
        // parenthesis and an unknown verb.
        String[] bad = {
            "", "SELECT FROM Customer", "SELECT * FROM Customer WHERE Name =", "SELECT * FROM Customer WHERE Name = 'x",
            "SELECT * FROM Customer WHERE Name = 1 extra", "INSERT INTO Customer SELECT * FROM Contact",
            "INSERT INTO Customer (a, b) VALUES ('1')", "SELECT * FROM Customer WHERE (a = 1", "MERGE Customer",
        };
        for (String sql : bad) {
            InvalidCriteriaException e = assertThrows(InvalidCriteriaException.class, () -> SqlParser.parse(sql), sql);
            assertTrue(e.getMessage().startsWith("Unable to parse the query"), e.getMessage());
        }
    }
}
