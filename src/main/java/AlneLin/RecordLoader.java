/*
 * Sends an update for one NetSuite table. execute looks the table up by name and reads the rows to
 * write, either from the current item or from an UPDATESELECT query. It turns those rows into
 * record XML and submits them through a synchronous or asynchronous updateList request. The lookup
 * results and the update response both arrive through addRecord into the shared results list,
 * which is cleared before each request.
 */
package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RecordLoader extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {
  private RequestContext2 requestContext;

  public String getDescription() {
    return "";
  }

  public void execute(RequestContext2 context) throws SearchException {
    this.requestContext = context;
    initialize(context);

    final String tablename = context.getInput("table");
    String listName = "";

    // These parameters drive the TableSearchRequest below, whose matches come back through
    // addRecord.
    requestParams.setValue("tablename", tablename);
    requestParams.setValue("connectionobject", ConnectionUtil.getConnection(context));
    results.clear();

    this.requestContext.execute(new TableSearchRequest(), this.requestParams, this);

    // The table lookup must match exactly one table.
    if (results.size() == 0) {
      throw new InvalidCriteriaException("Unable to find a table that matches " + tablename + ".");
    } else if (results.size() > 1) {
      throw new InvalidCriteriaException("Only one table was requested yet information for multiple tables was returned when looking for " + tablename + ".");
    }

    final ItemFields metaInfo = (ItemFields) results.elementAt(0);
    final String table = metaInfo.getValue("tablename");

    // A missing ishidden value counts as hidden, so the table must explicitly report false to
    // proceed.
    if (StringUtils.toBoolean(metaInfo.getValue("ishidden"), true)) {
      throw new InvalidCriteriaException("The table [" + table + "] is currently marked as hidden. Please try setting the IncludeChildTables connection property to True.");
    }

    final boolean isCustom = StringUtils.toBoolean(metaInfo.getValue("iscustomtable"), false);
    String internalId = "";
    if (isCustom) {
      // Custom tables are addressed as CustomRecord and identified by the internal id from the
      // table metadata.
      internalId = ((ItemFields) results.elementAt(0)).getValue("internalid");
    }

    final ItemFields querySettings = ((LanguageService) context.getService("language.service")).getTemplate("_query");
    requestParams.setValue("limit", querySettings.getValue("limit"));

    final String selectedTable = isCustom ? "CustomRecord" : table;
    final String namespaceUri = metaInfo.getValue("namespaceuri");

    final Vector columns = new Vector();
    final Vector<String> columnNames = new Vector<String>();
    final Hashtable aggregateXPathMap = new Hashtable();
    // Fills the column lists and the map from lowercase column names to underscore-separated field
    // paths that applyFieldValues uses.
    loadTableColumns(columns, columnNames, aggregateXPathMap, this, table);

    Vector queryResult = new Vector();
    final ItemFields fields = this.context.createItemFields();
    StringUtils.copyInto(this.context.getCurrentItem(), fields, false);

    // Without UPDATESELECT, the only row is a copy of the current input item; with it, every row
    // the query returns is written.
    if (StringUtils.isEmpty(querySettings.getValue("UPDATESELECT"))) {
      queryResult.add(fields);
    } else {
      queryResult = queryTable(this, querySettings.getValue("UPDATESELECT"));
    }

    Vector records;
    if (isCustom) {
      records = buildInsertRecords(columns, "CustomRecord", namespaceUri, metaInfo.getValue("tablename"), internalId, queryResult);
    } else {
      String recordName = selectedTable;

      if (!StringUtils.isEmpty(metaInfo.getValue("listname"))) {
        listName = metaInfo.getValue("listname");
        requestParams.setValue("listnames", listName);
        // The record type is the part of the table name before the first underscore; for example,
        // SalesOrder_ItemList gives SalesOrder.
        recordName = selectedTable.substring(0, selectedTable.indexOf("_"));
      }

      final MetadataNode recordDefinition = findRecordDefinition(recordName);

      Hashtable<String, ItemFields> aggregates = new Hashtable<String, ItemFields>();

      Vector rowsToBuild = new Vector();

      if (StringUtils.isEmpty(listName)) {
        rowsToBuild = resolveAggregateValues(aggregateXPathMap, queryResult, recordDefinition, listName);
      } else {
        final Vector listColumns = new Vector();
        final Vector ids = new Vector();
        for (int i = 0; i < queryResult.size(); i++) {
          // Each internal id is collected once, in first-seen order, so rows of the same record
          // share one aggregate.
          if (!ids.contains(((ItemFields) queryResult.elementAt(i)).getValue("internalid"))) {
            ids.add(((ItemFields) queryResult.elementAt(i)).getValue("internalid"));
          }
        }

        aggregates = loadAggregateRecords(columns, recordDefinition, metaInfo.getValue("tablename"), ids, listColumns, this);
        applyFieldValues(aggregates, queryResult, listColumns, aggregateXPathMap, recordDefinition);
      }

      if (listName.equals("")) {
        loadColumnsForTables(aggregateXPathMap, selectedTable, this, columnNames, columns);
      }

      // When no list name is set, aggregates stays empty and this adds nothing. Hashtable
      // enumeration order is unspecified, so the aggregate order does not follow the query order.
      final Enumeration keys = aggregates.keys();
      while (keys.hasMoreElements()) {
        rowsToBuild.add(aggregates.get((String) keys.nextElement()));
      }

      records = buildAddRecords(columns, recordDefinition, rowsToBuild, recordName, namespaceUri, "", "");
    }

    RecordResultSink sink = null;
    boolean useAsyncServices = false;

    if (!StringUtils.isEmpty(connectionSettings.getValue("useasyncservices"))) {
      useAsyncServices = StringUtils.toBoolean(connectionSettings.getValue("useasyncservices"), false);
    }

    if (useAsyncServices) {
      sink = new UpdateListAsyncRequest();
    } else {
      sink = new UpdateListRequest();
    }

    if (StringUtils.isEmpty(querySettings.getValue("UPDATESELECT"))) {
      // Without UPDATESELECT, only the first built record is sent, and results is cleared so that
      // it collects just the update response.
      requestParams.setValue("record#", (String) records.elementAt(0));
      results.clear();

      execute(sink, this.requestContext, requestParams, this);

      if (useAsyncServices)
        recordJobInfo(selectedTable, true);
      else
        applyBaseRefs();
    } else {
      // With UPDATESELECT, all built records go through the bulk path instead.
      executeBulkOperation(selectedTable, sink, records, this, querySettings.getValue("UPDATESELECT"), true);
    }
  }

  /**
   * Merges each query row into the aggregate with the same internalid and skips rows with no
   * matching aggregate. Fields with an XML path are parsed and re-serialized under their metadata
   * definition, while list columns are copied as raw values. Both land at position listid minus
   * one, so listid 1 fills slot 0. Other fields overwrite a single value, so the last row wins.
   */
  private void applyFieldValues(Hashtable aggregateMap, Vector records, Vector listColumns, Hashtable xmlFieldMap, MetadataNode recordDefinition) throws SearchException {
    for (int r = 0; r < records.size(); r++) {
      final ItemFields rec = (ItemFields) records.elementAt(r);
      final String internalId = rec.getValue("internalid");
      final String listId = rec.getValue("listid");
      if (aggregateMap.containsKey(internalId)) {
        final ItemFields agg = (ItemFields) aggregateMap.get(internalId);
        final String[] names = rec.getNames();
        for (int i = 0; i < names.length; i++) {
          if (xmlFieldMap.containsKey(names[i].toLowerCase())) {
            final String path = (String) xmlFieldMap.get(names[i].toLowerCase());
            MetadataNode fieldDefinition = recordDefinition;
            String remainingPath = path;
            String key = "";
            // walk the underscore-separated path down to the nested field definition
            while (remainingPath.length() > 0) {
              // Only an underscore after the first character splits the path; for example,
              // addressbook_addr1 resolves addressbook, then addr1 within it.
              if (remainingPath.indexOf("_") > 0) {
                key = remainingPath.substring(0, remainingPath.indexOf("_"));
              } else {
                key = remainingPath;
              }

              fieldDefinition = findFieldByName(fieldDefinition, key);

              if (remainingPath.indexOf("_") > 0) {
                remainingPath = remainingPath.substring(key.length() + 1);
              } else {
                remainingPath = remainingPath.substring(key.length());
              }
            }
            final ResponseReader reader = new ResponseReader();
            reader.setOption("ResolveXPathOnSet=false");
            reader.setXml(rec.getValueAt(names[i], 0));

            final Hashtable namespaces = new Hashtable();
            // The three prefixes passed to serializeXmlElement each embed the connection version
            // setting.
            namespaces.put("platformMsgs", String.format("urn:messages_%1$s.platform.webservices.netsuite.com", connectionSettings.getValue("version")));
            namespaces.put("platformCore", String.format("urn:core_%1$s.platform.webservices.netsuite.com", connectionSettings.getValue("version")));
            namespaces.put("platformCommon", String.format("urn:common_%1$s.platform.webservices.netsuite.com", connectionSettings.getValue("version")));

            reader.setPath("/[1]");
            final String value = serializeXmlElement(fieldDefinition, "            ", reader, false, namespaces);
            final int rowlistOneBased = StringUtils.parseInt(listId);
            agg.setValueAt(names[i], value, rowlistOneBased - 1);
          } else if (listColumns.contains(names[i].toLowerCase()) && !StringUtils.isEmpty(listId)) {
            final int rowlistOneBased = StringUtils.parseInt(listId);
            agg.setValueAt(names[i], rec.getValueAt(names[i], 0), rowlistOneBased - 1);
          } else {
            agg.setValue(names[i], rec.getValueAt(names[i], 0));
          }
        }
      }
    }
  }

  /**
   * Pushes one output row per update response. It copies the response record's data into the
   * output item and, when present, sets its baseref internal id as netsuite:internalid.
   */
  private void applyBaseRefs() throws SearchException {
    for (int i = 0; i < results.size(); i++) {
      final ItemFields rec = (ItemFields) results.elementAt(i);
      final ItemFields resultRecord = ((RecordItem) rec).getRecord();
      ((RecordItem) this.context.getOutputItem()).getRecord().setData(resultRecord.getData());
      if (!StringUtils.isEmpty(rec.getValue("baseref_internalid"))) {
        requestContext.setOutput("netsuite:internalid", rec.getValue("baseref_internalid"));
      }

      requestContext.pushOutput();
    }
  }

  /**
   * Callback for both the table lookup and the update requests; records are kept in arrival order.
   */
  public void addRecord(ItemFields record) throws SearchException {
    results.add(record);
  }
}
