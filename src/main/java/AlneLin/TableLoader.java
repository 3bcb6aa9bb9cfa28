/*
 * Adds rows to one table found by name. execute first runs a TableSearchRequest for the input
 * table. It then takes rows from either the current item merged with the inputs or an INSERTSELECT
 * query, and turns them into record strings. New rows become inserts; for a list-backed table,
 * rows with an internalid are merged into their parent records as updates. The records go out
 * through an add, upsert or update request chosen from connection settings. Each request gets this
 * object as callback, so returned items land in the inherited results through addRecord;
 * saveRecords later reads them.
 */
package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * TableLoader inserts rows into a table, either from the input values or from the rows of an INSERTSELECT query.
 *
 */
public class TableLoader extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {
  /**
   * Kept from execute so saveRecords, which runs after the record request returns, can set output
   * values and push output rows.
   */
  private RequestContext2 requestContext;

  public String getLabel() { return ""; }

  public void execute(RequestContext2 context)
    throws SearchException {
    this.requestContext = context;
    initialize(context);
    ItemFields params = ((LanguageService)context.getService("language.service")).getTemplate("_query");

    boolean isUpdate = false;
    // Add is the default request; later steps may swap it for an upsert, for an update when no
    // insert record is built, or for an async variant.
    RecordResultSink sink = new AddListRequest();

    // Upserts are used only when useupserts is present and reads as true; an empty or false value
    // keeps the add request.
    if (!StringUtils.isEmpty(connectionSettings.getValue("useupserts")) && StringUtils.toBoolean(connectionSettings.getValue("useupserts"), false)) {
      sink = new UpsertListRequest();
    }



    String tableName = context.getInput("table");

    requestParams.setValue("tablename", tableName);
    requestParams.setValue("connectionobject", ConnectionUtil.getConnection(context));

    // The search reports each matching table through addRecord, so results must be empty
    // beforehand for the count check below to see only this lookup.
    results.clear();

    context.execute(new TableSearchRequest(), requestParams, this);

    if (results.size() == 0) throw new InvalidCriteriaException("Unable to find a table that matches " + tableName + ".");
    else if (results.size() > 1) throw new InvalidCriteriaException("Only one table was requested yet information for multiple tables was returned when looking for " + tableName + ".");

    ItemFields fields = (ItemFields)results.elementAt(0);
    // From here on the name is the one the metadata returned, not the raw input.
    tableName = fields.getValue("tablename");

    // True is the fallback, so a table whose metadata gives no ishidden value is rejected as
    // hidden.
    if (StringUtils.toBoolean(fields.getValue("ishidden"), true)) {
      throw new InvalidCriteriaException("The table [" + tableName + "] is currently marked as hidden. Please try setting the IncludeChildTables connection property to True.");
    }

    String listName = "";

    if (!StringUtils.isEmpty(fields.getValue("listname"))) {
      listName = fields.getValue("listname");
    }

    if (!StringUtils.isEmpty(fields.getValue("searchname")) && fields.getValue("searchname").equals("TransactionSearchAdvanced") && !StringUtils.isEmpty(fields.getValue("searchtype"))) {
    }

    boolean isCustomTable = StringUtils.toBoolean(fields.getValue("iscustomtable"), false);
    String customType = "";

    if (isCustomTable) {
      // results.elementAt(0) is the same item as fields, so customType is that table's internalid,
      // later passed to buildInsertRecords.
      customType = ((ItemFields)results.elementAt(0)).getValue("internalid");
    }

    requestParams.setValue("limit", params.getValue("limit"));

    String namespace = fields.getValue("namespaceuri");
    // records collects update strings for existing parent records and inserts collects strings for
    // new rows; either may stay empty.
    Vector records = new Vector();

    // Setup our entry vector
    Vector inserts = new Vector();
    Vector columns = new Vector();
    Vector foreignKeys = new Vector();
    Hashtable fieldAlias = new Hashtable();
    // Fills columns, foreignKeys and fieldAlias, which drive value resolution and record building
    // below.
    loadTableColumns(columns, foreignKeys, fieldAlias, this, tableName);

    // Add references to this entry
    Vector hierarchyEntries = new Vector();
    // The current item receives the request inputs, making it the single source row when no
    // INSERTSELECT query is given.
    ItemFields hierarchyItem = this.context.getCurrentItem();
    StringUtils.copyInto(
        this.context.getInputs(),
        hierarchyItem,
        false);

      if (StringUtils.isEmpty(params.getValue("INSERTSELECT"))) hierarchyEntries.add(hierarchyItem);
      else hierarchyEntries = queryTable(this, params.getValue("INSERTSELECT"));

      if (isCustomTable) {
        // Custom tables only produce insert records; records stays empty on this path.
        inserts = buildInsertRecords(columns, "CustomRecord", namespace, fields.getValue("tablename"), customType, hierarchyEntries);
      }
      else {

        String table = tableName;
        String connectedListName = "";

        if (!StringUtils.isEmpty(fields.getValue("listname"))) {
          connectedListName = fields.getValue("listname");
          requestParams.setValue("listnames", connectedListName);
          // A list-backed table name carries the parent table before its first underscore, e.g.
          // orders_lines gives orders, and that parent's definition is looked up.
          table = tableName.substring(0, tableName.indexOf("_"));
        }

        // If our table isn't custom, then grab the table definition
        MetadataNode definition = findRecordDefinition(table);

        Vector entries = new Vector();
        Vector updates = new Vector();
        // subRecords stays empty unless some row has an internalid, and records is then built from
        // no parents.
        Hashtable subRecords = new Hashtable();

        // grab the updates
        updates = resolveAggregateValues(fieldAlias, hierarchyEntries, definition, connectedListName);

        if (StringUtils.isEmpty(connectedListName)) {
          // Without a list every row is new, so the resolved updates themselves become the insert
          // entries.
          entries = updates;
        }
        else {
          // First, we need to to build the list of our IDs
          Vector subParentRecords = new Vector();

          // Rows with an internalid point at an existing parent, and each id is collected once
          // even when several rows share it.
          for (int i = 0; i < hierarchyEntries.size(); i++) {
            ItemFields entry = (ItemFields)hierarchyEntries.elementAt(i);
            if (!StringUtils.isEmpty(entry.getValue("internalid"))) {
              if (!subParentRecords.contains(entry.getValue("internalid"))) {
                subParentRecords.add(entry.getValue("internalid"));
              }
            }
            else {
              entries.add(entry);
              // Each new entry takes the update of its own row. For rows [id=5, none, none], the
              // two entries get updates 1 and 2.
              if (updates.size() > i) {
                ItemFields inserted = (ItemFields)entries.lastElement();
                ItemFields update = (ItemFields)updates.elementAt(i);

                String[] updatedKeys = update.getNames();
                for (int l = 0; l < updatedKeys.length; l++) {
                  // Each value index of an update field is copied to the same index, so
                  // multi-valued fields keep their positions.
                  for (int j = 0; j < update.count(updatedKeys[l]); j++) {
                    inserted.setValueAt(updatedKeys[l], update.getValueAt(updatedKeys[l], j), j);
                  }
                }
              }
            }
          }

          if (subParentRecords.size() > 0) {
            Vector listColumns = new Vector();

            // listColumns comes back filled and is then passed to mergeSubRecords as its core column
            // list.
            subRecords = loadAggregateRecords(columns, definition, fields.getValue("tablename"), subParentRecords, listColumns, this);

            // Maps each parent internalid to its rows in input order; rows [id=5, id=7, id=5] give
            // id 5 two rows and id 7 one.
            Hashtable subEntries = new Hashtable();
            // Loop through our entries, add them to the specific hashtable entry
            for (int i = 0; i < hierarchyEntries.size(); i++) {
              ItemFields entry = (ItemFields)hierarchyEntries.elementAt(i);
              if (subParentRecords.contains(entry.getValue("internalid"))) {
                Vector lEntries = new Vector();
                if (subEntries.containsKey(entry.getValue("internalid"))) {
                  lEntries = (Vector)subEntries.get(entry.getValue("internalid"));
                }


                // The row takes the update of its own row, as a new entry does.
                if (updates.size() > i) {
                  ItemFields update = (ItemFields)updates.elementAt(i);
                  String[] updatedKeys = update.getNames();
                  for (int j = 0; j < updatedKeys.length; j++) {
                    for (int k = 0; k < update.count(updatedKeys[j]); k++) {
                      entry.setValueAt(updatedKeys[j], update.getValueAt(updatedKeys[j], k), k);
                    }
                  }
                }


                lEntries.add(entry);
                // Putting the vector back registers it on the first row for an id; for later rows
                // it just stores the same vector again.
                subEntries.put(entry.getValue("internalid"), lEntries);
              }
            }

            // After this, the parent records in subRecords carry these rows as added list values.
            mergeSubRecords(subRecords, subEntries, listColumns);
          }
        }

        Vector foundRecords = new Vector();
        // Hashtable key order is unspecified, so parent records may be sent in any order relative
        // to the input rows.
        Enumeration e = subRecords.keys();
        while (e.hasMoreElements()) {
          String key = (String)e.nextElement();
          foundRecords.add(subRecords.get(key));
        }

        // Only tables without a list make this further call with fieldAlias, foreignKeys and
        // columns.
        if (connectedListName.equals("")) loadColumnsForTables(fieldAlias, tableName, this, foreignKeys, columns);
        records      = buildAddRecords(columns,    definition, foundRecords, table, namespace, "", "");
        // Both calls share columns and definition; records comes from merged parents, inserts from
        // rows without an internalid.
        inserts      = buildAddRecords(columns, definition, entries, table, namespace, "", "");
      }

      // If async is set, then we process all this as async
      boolean useAsyncServices = false;
      // Async stays off unless useasyncservices is set and reads as true.
      if (!StringUtils.isEmpty(connectionSettings.getValue("useasyncservices"))) {
        useAsyncServices = StringUtils.toBoolean(connectionSettings.getValue("useasyncservices"), false);
      }

      // Now, we actually need to build these records.
      if (StringUtils.isEmpty(params.getValue("INSERTSELECT"))) {
        // With a single source row only the first insert is sent; if none was built, the first
        // parent record goes as an update instead, overriding an upsert choice.
        if (inserts.size() > 0) requestParams.setValue("record#", (String)inserts.elementAt(0));
        else {
          requestParams.setValue("record#", (String)records.elementAt(0));
          sink = new UpdateListRequest();
        }

        // Each synchronous request type is replaced by its async counterpart; the checks run one
        // after another on the current sink.
        if (useAsyncServices) {
          if (sink instanceof AddListRequest) {
            sink = new AddListAsyncRequest();
          }

          if (sink instanceof UpdateListRequest) {
            sink = new UpdateListAsyncRequest();
          }

          if (sink instanceof UpsertListRequest) {
            sink = new UpsertListAsyncRequest();
          }
        }

        // Cleared again so results hold only what the record request returns, not the table item
        // from the lookup.
        results.clear();
        execute(sink, context, requestParams, this);

        // Synchronous calls turn returned records into output rows; async calls go to
        // recordJobInfo instead and push no rows here.
        if (!useAsyncServices) saveRecords();
        else recordJobInfo(tableName, true);

      }
      else {
        // INSERTSELECT rows go out in bulk: inserts first through the chosen sink, then parent
        // updates through a new UpdateListRequest, with isUpdate false whenever inserts ran first;
        // the async swap above is not applied on this path.
        isUpdate = true;
        // First, if there are inserts, create them before the updates
        if (inserts.size() > 0) {
          isUpdate = false;
          executeBulkOperation(tableName, sink, inserts,  this, params.getValue("INSERTSELECT"), true);
        }
        if (records.size() > 0) executeBulkOperation(tableName, new UpdateListRequest(), records,  this, params.getValue("INSERTSELECT"), isUpdate);
      }
    }

    /* ********************************************************************
        Helper functions
    ******************************************************************** */

    /**
     *  Associates the sub-entries with their parent records. Values of the given core columns are
     *  added at new indexes after the parent's existing values; any other differing value overwrites
     *  the parent's value.
     *
     * @param parentRecords
     * @param subEntries
     * @param coreColumns
     * @throws SearchException
     */
    private void mergeSubRecords(Hashtable parentRecords, Hashtable subEntries, Vector coreColumns) throws SearchException {

        // Every key in subEntries must have a parent in parentRecords, or parent is null.
        Enumeration e = subEntries.keys();
        while (e.hasMoreElements()) {
          String key = (String)e.nextElement();
          Vector subEntriesVector = (Vector)subEntries.get(key);

          ItemFields parent = (ItemFields)parentRecords.get(key);

          // nextIndex is the largest value count among the core columns: counts 2 and 3 give 3, so
          // two sub-entries land at indexes 3 and 4.
          int nextIndex = 0;

          for(int i = 0; i < coreColumns.size(); i++) {
            if(parent.count((String)coreColumns.elementAt(i)) > nextIndex) {
              nextIndex = parent.count((String)coreColumns.elementAt(i));
            }
          }

          for(int i = 0; i < subEntriesVector.size(); i++) {
            ItemFields subEntry = (ItemFields)subEntriesVector.elementAt(i);
            String[] subEntryColumns = subEntry.getNames();

            for (int x = 0; x < subEntryColumns.length; x++) {
              // Names are lowercased before the lookup, so coreColumns must hold lowercase names
              // for a column to be appended as a list value.
              if(coreColumns.contains(subEntryColumns[x].toLowerCase()))
                parent.setValueAt(subEntryColumns[x], subEntry.getValue(subEntryColumns[x]), nextIndex+i);
              else if(!subEntry.getValue(subEntryColumns[x]).equals(parent.getValue(subEntryColumns[x]))) {
                // A non-core value is overwritten only when it differs, so after the loop the
                // parent holds the last sub-entry's value.
                parent.setValue(subEntryColumns[x], subEntry.getValue(subEntryColumns[x]));
              }
            }
          }
        }
    }


  /**
   * Copies each returned record to the output and pushes one output row per record.
   */
  private void saveRecords() throws SearchException {
    // Each result's data is copied into the one shared output item and pushed before the next
    // result overwrites it, giving one output row per result.
    for (int i = 0; i < results.size(); i++) {
      ItemFields entry = (ItemFields)results.elementAt(i);
      // Every result must be a RecordItem, or the cast throws ClassCastException.
      ItemFields record = ((RecordItem)entry).getRecord();
      ((RecordItem)context.getOutputItem()).getRecord().setData(record.getData());

      // The internal id output is set only when the result carries baseref_internalid; otherwise
      // the row is pushed without it.
      if (!StringUtils.isEmpty(entry.getValue("baseref_internalid"))) {
        requestContext.setOutput("netsuite:internalid", entry.getValue("baseref_internalid"));
      }

      requestContext.pushOutput();
    }
  }

  /**
   * Callback for both the table lookup and the record requests; it only appends, so execute clears
   * results before each request.
   */
  public void addRecord(ItemFields entry) throws SearchException {
    results.add(entry);
  }
}
