package AlneLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs one SQL statement (input query; input connection "" is the current connection; parameters
 * as inputs named @name) and pushes its rows. A statement on a table whose name ends with #TEMP
 * runs as written, each @name bound as a parameter, on the temporary database (TempDatabase). A
 * SELECT on a NetSuite table is parsed, its "_query" values are computed by a NetsuiteSearchBuilder
 * and NetsuiteQueryTable runs it, page after page; GETDELETED runs GetDeletedRequest.
 */
public class SqlQueryRequest extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {
    /** WHERE terms on these names are inputs of the table, not criteria. */
    static final String[] TABLE_INPUTS = { "savedsearchid", "pushexactnetsuiteaggregates" };

    public void execute(RequestContext2 ctx) throws SearchException {
        initialize(ctx);
        String sql = ctx.getInput("query");
        if (StringUtils.isEmpty(sql)) {
            throw new InvalidCriteriaException("A query must be specified.");
        }
        SqlStatement statement = SqlParser.parse(sql);
        List<ParamValue> params = new ArrayList<ParamValue>();
        for (String name : ctx.getInputs().getNames()) {
            if (name.startsWith("@")) {
                params.add(new ParamValue(name, ctx.getInput(name)));
            }
        }
        if (statement.isTemp()) {
            List<LiteralToken> found = new ArrayList<LiteralToken>();
            String text = SqlParser.parameters(sql, found);
            List<String> values = new ArrayList<String>();
            for (LiteralToken p : found) {
                values.add(valueOf(p, params));
            }
            TempDatabase.run(text, values, pushesTempRows() ? ctx : null);
        } else if (statement.kind == SqlStatement.Kind.SELECT) {
            select(statement, params, ctx);
        } else if (statement.kind == SqlStatement.Kind.GETDELETED) {
            runStatement(new GetDeletedRequest(), statement, params, ctx);
        } else if (statement.kind == SqlStatement.Kind.CREATE || statement.kind == SqlStatement.Kind.DROP) {
            throw new InvalidCriteriaException("Only tables whose names end with #TEMP can be created or dropped: " + statement.table + ".");
        } else {
            runStatement(writeOperation(statement.kind), statement, params, ctx);
        }
    }

    /** True: the rows of a query on a #TEMP table are pushed. */
    protected boolean pushesTempRows() {
        return true;
    }

    /**
     * The operation of an INSERT, UPDATE or DELETE on a NetSuite table (TableLoader, RecordLoader,
     * TableQueryAction).
     */
    protected RecordResultSink writeOperation(SqlStatement.Kind kind) throws SearchException {
        if (kind == SqlStatement.Kind.INSERT) {
            return new TableLoader();
        }
        return kind == SqlStatement.Kind.UPDATE ? new RecordLoader() : new TableQueryAction();
    }

    public void addRecord(ItemFields row) throws SearchException {
        results.add(row);
    }

    /**
     * Runs the SELECT page by page (input rows@next) until no page remains or the limit is
     * reached, then filters the rows by the WHERE terms NetSuite was not given and pushes the
     * select list of each.
     */
    private void select(SqlStatement statement, List<ParamValue> params, RequestContext2 ctx) throws SearchException {
        SelectQuery select = statement.getSelectStatement();
        ItemFields tableInputs = context.createItemFields();
        tableInputs.setValue("table", select.table);
        tableInputs.setValue("tablename", select.table);
        List columns = loadColumns(select, params, tableInputs);
        ItemFields query = buildQuery(statement, params, columns);
        Map<SimpleCriterion, ItemFields> checked = new HashMap<SimpleCriterion, ItemFields>();
        checkedHere(select.where, false, columns, select, checked);
        // NetSuite's total counts rows this check has not seen, so such a count is made here.
        boolean countRows = "CountOnly".equals(query.getValue("NetsuiteCount")) && !checked.isEmpty();
        if (countRows) {
            query.setValue("NetsuiteCount", "None");
        }
        boolean countOnly = "CountOnly".equals(query.getValue("NetsuiteCount"));
        int pushed = 0;
        String next = "";
        do {
            if (!next.isEmpty()) {
                tableInputs.setValue("rows@next", next);
            }
            Vector<ItemFields> rows = new Vector<ItemFields>();
            RequestContext2 child = new RequestContext2(ctx, tableInputs, rows::add);
            child.getDocument().setTemplate("_query", query);
            new NetsuiteQueryTable().execute(child);
            next = "";
            for (ItemFields row : rows) {
                if (select.limit >= 0 && pushed >= select.limit) {
                    break;
                }
                next = row.getValue("rows@next") == null ? "" : row.getValue("rows@next");
                if (countOnly || matches(select.where, row, checked, params)) {
                    if (!countRows) {
                        project(select, row, columns, params, ctx);
                        ctx.pushOutput();
                    }
                    pushed++;
                }
            }
        } while (!next.isEmpty() && (select.limit < 0 || pushed < select.limit));
        if (countRows) {
            ItemFields count = context.createItemFields();
            count.setValue("count", String.valueOf(pushed));
            project(select, count, columns, params, ctx);
            ctx.pushOutput();
        }
    }

    /**
     * Loads the column rows of the table into results and checks that every WHERE column is one
     * of them; a WHERE term col = value on SavedSearchId or PushExactNetSuiteAggregates becomes an
     * input of the table instead.
     */
    private List loadColumns(SelectQuery select, List<ParamValue> params, ItemFields tableInputs) throws SearchException {
        ItemFields columnInputs = context.createItemFields();
        columnInputs.setValue("query:table", select.table);
        results.clear();
        context.execute(new SearchTableMetadataLoader(), columnInputs, this);
        Vector<SimpleCriterion> terms = new Vector<SimpleCriterion>();
        leaves(select.where, terms);
        for (SimpleCriterion term : terms) {
            String name = columnName(term, select);
            String input = tableInput(name);
            if (input != null) {
                if (term.operator.equals("=")) {
                    tableInputs.setValue(input, valueOf(term.value, params));
                }
            } else if (findColumn(results, name) == null) {
                throw new InvalidCriteriaException("The column " + term.column.name + " does not exist in the table " + select.table + ".");
            }
        }
        return new Vector(results);
    }

    /** The "_query" item of statement: every value of one NetsuiteSearchBuilder, in its order. */
    private ItemFields buildQuery(SqlStatement statement, List<ParamValue> params, List columns) throws SearchException {
        RequestContext3 queryContext = new RequestContext3(context, statement, params);
        queryContext.fields = columns;
        NetsuiteSearchBuilder builder = new NetsuiteSearchBuilder();
        List<String> names = statement.kind == SqlStatement.Kind.SELECT ? builder.getSupportedFields() : new SearchHandler().getSupportedFields();
        if (statement.kind == SqlStatement.Kind.GETDELETED) {
            names.add("NetsuiteGetDeletedStart");
            names.add("NetsuiteGetDeletedEnd");
        }
        ItemFields query = context.createItemFields();
        for (String name : names) {
            if (statement.kind != SqlStatement.Kind.SELECT || !name.startsWith("NetsuiteGetDeleted")) {
                query.setValue(name, builder.getFieldValue(name, queryContext));
            }
        }
        return query;
    }

    /**
     * Runs op in a child context holding the statement's "_query" values and pushes on every row
     * it pushes. Its inputs are the table (as table and tablename) and, for INSERT and UPDATE, the
     * values; for UPDATE and DELETE the internalid and listid of the WHERE. GETDELETED runs with
     * the connection settings as inputs and the session retry of AbstractMetadataHandler.
     */
    private void runStatement(RecordResultSink op, SqlStatement statement, List<ParamValue> params, final RequestContext2 ctx) throws SearchException {
        ItemFields query = buildQuery(statement, params, new Vector());
        ItemFields inputs = context.createItemFields();
        inputs.setValue("table", statement.table);
        inputs.setValue("tablename", statement.table);
        for (int i = 0; i < statement.columns.size() && i < statement.values.size(); i++) {
            inputs.setValue(StringUtils.cleanName(statement.columns.get(i)), valueOf(statement.values.get(i), params));
        }
        for (String column : statement.sets.keySet()) {
            inputs.setValue(StringUtils.cleanName(column), valueOf(statement.sets.get(column), params));
        }
        Vector<SimpleCriterion> terms = new Vector<SimpleCriterion>();
        leaves(statement.where, terms);
        for (SimpleCriterion term : terms) {
            if (term.operator.equals("=") && (term.column.name.equalsIgnoreCase("internalid") || term.column.name.equalsIgnoreCase("listid"))) {
                inputs.setValue(term.column.name.toLowerCase(), valueOf(term.value, params));
            }
        }
        ColumnMetadataSource forward = row -> {
            StringUtils.copyInto(row, ctx.getOutputItem(), false);
            ctx.pushOutput();
        };
        RequestContext2 child = new RequestContext2(context, inputs, forward);
        child.getDocument().setTemplate("_query", query);
        if (statement.kind == SqlStatement.Kind.GETDELETED) {
            ConnectionUtil.applyConnection(context, inputs);
            execute(op, child, inputs, forward);
        } else {
            op.execute(child);
        }
    }

    /**
     * Puts in checked, with its column, each WHERE term NetSuite is not given: one on a column
     * without a criteria type, and every term under an OR over several columns (all).
     */
    private static void checkedHere(Criterion c, boolean all, List columns, SelectQuery select, Map<SimpleCriterion, ItemFields> checked) {
        if (c instanceof CompoundCriterion) {
            CompoundCriterion compound = (CompoundCriterion) c;
            all = all || compound.isOrOfColumns();
            checkedHere(compound.left, all, columns, select, checked);
            checkedHere(compound.right, all, columns, select, checked);
        } else if (c != null) {
            String name = columnName((SimpleCriterion) c, select);
            ItemFields column = findColumn(columns, name);
            if (tableInput(name) == null && column != null && (all || StringUtils.isEmpty(column.getValue("criteriatype")))) {
                checked.put((SimpleCriterion) c, column);
            }
        }
    }

    /** True when row passes every WHERE term of checked. */
    private boolean matches(Criterion where, ItemFields row, Map<SimpleCriterion, ItemFields> checked, List<ParamValue> params) throws SearchException {
        if (where == null) {
            return true;
        }
        if (where instanceof CompoundCriterion) {
            CompoundCriterion c = (CompoundCriterion) where;
            boolean left = matches(c.left, row, checked, params);
            if (c.operator == LogicalOperator.Or) {
                return left || matches(c.right, row, checked, params);
            }
            return left && matches(c.right, row, checked, params);
        }
        SimpleCriterion term = (SimpleCriterion) where;
        ItemFields column = checked.get(term);
        if (column == null) {
            return true;
        }
        String actual = row.getValue(StringUtils.cleanName(column.getValue("columnname")));
        String op = term.operator;
        if (op.startsWith("IS")) {
            return StringUtils.isEmpty(actual) == op.equals("IS");
        }
        String wanted = valueOf(term.value, params);
        actual = actual == null ? "" : actual;
        if (op.endsWith("LIKE")) {
            String regex = "(?is)\\Q" + wanted.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
            return actual.matches(regex) == op.equals("LIKE");
        }
        int compared;
        if (StringUtils.isNumeric(actual) && StringUtils.isNumeric(wanted)) {
            compared = Double.compare(Double.parseDouble(actual), Double.parseDouble(wanted));
        } else {
            compared = actual.compareToIgnoreCase(wanted);
        }
        switch (op) {
        case "=": return compared == 0;
        case "<>": return compared != 0;
        case "<": return compared < 0;
        case "<=": return compared <= 0;
        case ">": return compared > 0;
        default: return compared >= 0;
        }
    }

    /**
     * Sets the select list of row on the output of ctx: * gives every value but rows@next,
     * COUNT(*) the count, another function its value computed on the temporary database, a
     * column its value; each named by its alias when it has one.
     */
    private void project(SelectQuery select, ItemFields row, List columns, List<ParamValue> params, RequestContext2 ctx) throws SearchException {
        for (QueryExpression e : select.expressions) {
            if (e instanceof FormulaFunction) {
                FormulaFunction f = (FormulaFunction) e;
                if (f.name.equalsIgnoreCase("COUNT")) {
                    ctx.setOutput(e.alias.isEmpty() ? "count" : e.alias, row.getValue("count"));
                } else {
                    List<String> values = new ArrayList<String>();
                    String text = bind(f, row, columns, params, values).toExpressionString();
                    ctx.setOutput(e.alias.isEmpty() ? f.toExpressionString() : e.alias, TempDatabase.evaluate("SELECT " + text, values));
                }
            } else if (e.name.equals("*")) {
                for (String name : row.getNames()) {
                    if (!name.equals("rows@next")) {
                        ctx.setOutput(name.startsWith("netsuite:") ? name.substring(9) : name, row.getValue(name));
                    }
                }
            } else {
                ctx.setOutput(e.alias.isEmpty() ? e.name : e.alias, row.getValue(StringUtils.cleanName(e.name)));
            }
        }
    }

    /**
     * A copy of f whose column, literal and parameter arguments are ? parameters cast to the type of
     * what they stand for: a column to its column's systemdatatype, a number literal to a number,
     * other literals and parameters to text (keywords such as TRUE stay); their values go to values.
     */
    private static FormulaFunction bind(FormulaFunction f, ItemFields row, List columns, List<ParamValue> params, List<String> values) {
        FormulaFunction copy = (FormulaFunction) f.copy();
        for (int i = 0; i < copy.arguments.size(); i++) {
            Object a = copy.arguments.get(i);
            if (a instanceof FormulaFunction) {
                copy.arguments.set(i, bind((FormulaFunction) a, row, columns, params, values));
            } else if (a instanceof QueryExpression) {
                values.add(row.getValue(StringUtils.cleanName(((QueryExpression) a).name)));
                ItemFields column = findColumn(columns, ((QueryExpression) a).name);
                copy.arguments.set(i, new QueryExpression(parameterOf(column == null ? "" : column.getValue("systemdatatype"))));
            } else if (a instanceof LiteralToken && ((LiteralToken) a).literalType != LiteralType.UnquotedStr) {
                values.add(valueOf((LiteralToken) a, params));
                copy.arguments.set(i, new QueryExpression(((LiteralToken) a).literalType == LiteralType.Number ? "CAST(? AS DECFLOAT)" : "CAST(? AS VARCHAR)"));
            }
        }
        return copy;
    }

    /** A ? cast to the H2 type of a column's systemdatatype; text for any other. */
    private static String parameterOf(String systemDataType) {
        switch (systemDataType == null ? "" : systemDataType) {
        case "double": return "CAST(? AS DOUBLE PRECISION)";
        case "int": return "CAST(? AS INT)";
        case "long": return "CAST(? AS BIGINT)";
        case "boolean": return "CAST(? AS BOOLEAN)";
        case "date": return "CAST(CAST(? AS TIMESTAMP WITH TIME ZONE) AS DATE)";
        case "datetime": return "CAST(? AS TIMESTAMP WITH TIME ZONE)";
        default: return "CAST(? AS VARCHAR)";
        }
    }

    /** The column a WHERE term names: the select expression's column when it names an alias. */
    private static String columnName(SimpleCriterion term, SelectQuery select) {
        for (QueryExpression e : select.expressions) {
            if (!(e instanceof FormulaFunction) && e.alias.equalsIgnoreCase(term.column.name)) {
                return e.name;
            }
        }
        return term.column.name;
    }

    /** The input name when name is SavedSearchId or PushExactNetSuiteAggregates; else null. */
    private static String tableInput(String name) {
        for (String input : TABLE_INPUTS) {
            if (input.equalsIgnoreCase(name)) {
                return input;
            }
        }
        return null;
    }

    private static ItemFields findColumn(List columns, String name) {
        for (Object o : columns) {
            ItemFields column = (ItemFields) o;
            if (name.equalsIgnoreCase(column.getValue("columnname"))) {
                return column;
            }
        }
        return null;
    }

    static void leaves(Criterion c, List<SimpleCriterion> terms) {
        if (c instanceof CompoundCriterion) {
            leaves(((CompoundCriterion) c).left, terms);
            leaves(((CompoundCriterion) c).right, terms);
        } else if (c != null) {
            terms.add((SimpleCriterion) c);
        }
    }

    /** The text of a literal; a parameter's value; null for NULL. */
    private static String valueOf(LiteralToken value, List<ParamValue> params) {
        if (value.isParameter()) {
            ParamValue p = ParamResolver.find(params, value.text);
            return p == null || p.value == null ? null : "" + p.value;
        }
        return value.literalType == LiteralType.Null ? null : value.text;
    }
}
