package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The table catalogue: one row per NetSuite table (records, their list tables and the custom
 * record types) with what the search, column and write operations need to address it. It is
 * built once per connection (input connectionobject) and then filtered by the input tablename:
 * empty lists every table, otherwise the name is matched ignoring case.
 */
public class TableSearchRequest extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {
    private static final String[] FIELDS = { "tablename", "namespaceuri", "schemafile", "namespaceprefix", "searchname", "listname",
        "searchtype", "subtype", "costingmethod", "iscustomtable", "internalid", "scriptid" };
    private static final Hashtable<String, Vector<ItemFields>> catalogues = new Hashtable<String, Vector<ItemFields>>();
    private static final Object lock = new Object();

    /**
     * Runs the catalogue through ctx and returns the rows of tableName (every table when it is
     * empty or null).
     */
    public static Vector<ItemFields> listTables(RequestContext2 ctx, String tableName) throws SearchException {
        Vector<ItemFields> rows = new Vector<ItemFields>();
        ItemFields params = ctx.createItemFields();
        params.setValue("tablename", tableName == null ? "" : tableName);
        params.setValue("connectionobject", ConnectionUtil.getConnection(ctx));
        ctx.execute(new TableSearchRequest(), params, rows::add);
        return rows;
    }

    /**
     * Pushes the catalogue rows of the input tablename. A list table is hidden unless the
     * IncludeChildTables setting is true.
     */
    public void execute(RequestContext2 ctx) throws SearchException {
        initialize(ctx);
        String key = ctx.getInput("connectionobject");
        if (StringUtils.isEmpty(key)) {
            key = ConnectionUtil.getConnection(ctx);
        }
        Vector<ItemFields> tables;
        synchronized (lock) {
            tables = catalogues.get(key);
            if (tables == null) {
                tables = buildCatalogue();
                catalogues.put(key, tables);
            }
        }
        String name = ctx.getInput("tablename");
        boolean childTables = StringUtils.toBoolean(connectionSettings.getValue("IncludeChildTables"), false);
        for (ItemFields table : tables) {
            if (StringUtils.isEmpty(name) || name.equalsIgnoreCase(table.getValue("tablename"))) {
                StringUtils.copyInto(table, ctx.getOutputItem(), false);
                ctx.setOutput("ishidden", "" + (!StringUtils.isEmpty(table.getValue("listname")) && !childTables));
                ctx.pushOutput();
            }
        }
    }

    public void addRecord(ItemFields row) throws SearchException {
        results.add(row);
    }

    /**
     * The tables of the schema files, the search of each transaction and item type, the custom
     * record types and the tables read with getAll.
     */
    private Vector<ItemFields> buildCatalogue() throws SearchException {
        ItemFields params = context.createItemFields();
        StringUtils.copyInto(requestParams, params, false);
        params.remove("tablename");
        params.remove("searchname");
        params.setValue("pushtableonly", "true");
        results.clear();
        context.execute(new AdvancedSearchRequest(), params, this);

        Vector<ItemFields> tables = new Vector<ItemFields>();
        ItemFields customRecord = null;
        for (int i = 0; i < results.size(); i++) {
            ItemFields row = (ItemFields) results.elementAt(i);
            ItemFields table = newTable(row);
            setSearchType(table);
            tables.add(table);
            if (table.getValue("tablename").equals("CustomRecord")) {
                customRecord = table;
            }
        }

        if (customRecord != null) {
            params = context.createItemFields();
            StringUtils.copyInto(requestParams, params, false);
            params.setValue("customizationtype", "customRecordType");
            params.setValue("includeinactives", "false");
            results.clear();
            execute(new CustomFieldSearchRequest(), context, params, this);
            for (int i = 0; i < results.size(); i++) {
                ItemFields row = (ItemFields) results.elementAt(i);
                if (StringUtils.isEmpty(row.getValue("recordname"))) {
                    continue;
                }
                ItemFields table = newTable(null);
                table.setValue("tablename", row.getValue("recordname"));
                table.setValue("iscustomtable", "true");
                table.setValue("internalid", row.getValue("record_internalid"));
                table.setValue("scriptid", row.getValue("scriptid"));
                table.setValue("searchname", "CustomRecordSearchAdvanced");
                table.setValue("namespaceuri", customRecord.getValue("namespaceuri"));
                table.setValue("schemafile", customRecord.getValue("schemafile"));
                table.setValue("namespaceprefix", customRecord.getValue("namespaceprefix"));
                tables.add(table);
            }
        }

        Vector getAllTypes = getAllRecordTypes();
        for (ItemFields table : tables) {
            String name = table.getValue("tablename");
            String type = name.substring(0, 1).toLowerCase() + name.substring(1);
            if (StringUtils.isEmpty(table.getValue("searchname")) && getAllTypes.contains(type)) {
                table.setValue("searchname", "GetAll");
                table.setValue("searchtype", type);
            }
        }
        return tables;
    }

    /** A catalogue row with every field, "" where row has no value. */
    private ItemFields newTable(ItemFields row) {
        ItemFields table = context.createItemFields();
        for (int i = 0; i < FIELDS.length; i++) {
            String value = row == null ? null : row.getValue(FIELDS[i]);
            table.setValue(FIELDS[i], value == null ? "" : value);
        }
        return table;
    }

    /**
     * A transaction type (its name before "_" in recordTypes, with an internal prefix) is searched
     * with TransactionSearchAdvanced, an item type with ItemSearchAdvanced, both by type.
     */
    private static void setSearchType(ItemFields table) {
        String name = table.getValue("tablename");
        if (name.indexOf("_") > 0) {
            name = name.substring(0, name.indexOf("_"));
        }
        for (int i = 0; i < recordTypes.length; i++) {
            if (recordTypes[i].equalsIgnoreCase(name) && !StringUtils.isEmpty(recordInternalPrefixes[i])) {
                table.setValue("searchname", "TransactionSearchAdvanced");
                table.setValue("searchtype", recordInternalPrefixes[i]);
                return;
            }
        }
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i].equalsIgnoreCase(name)) {
                table.setValue("searchname", "ItemSearchAdvanced");
                table.setValue("searchtype", itemPrefixes[i]);
                table.setValue("subtype", itemPurposeSuffixes[i]);
                table.setValue("costingmethod", itemSubtypeSuffixes[i]);
                return;
            }
        }
    }

    /** The values of the GetAllRecordType enumeration of the loaded schema. */
    private Vector getAllRecordTypes() {
        Hashtable types = new MetadataCatalog(context, connectionSettings.getValue("version")).getTypes();
        Enumeration keys;
        synchronized (MetadataCatalog.lock) {
            keys = types.keys();
        }
        while (keys.hasMoreElements()) {
            Object type = types.get(keys.nextElement());
            if (type instanceof MetadataSimple && ((MetadataSimple) type).name.equals("GetAllRecordType")) {
                return ((MetadataSimple) type).values;
            }
        }
        return new Vector();
    }
}
