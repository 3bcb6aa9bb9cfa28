/*
 * Runs a select against a NetSuite table. execute resolves the table's description, loads its
 * column metadata, builds the custom-field and column-alias maps from it, then sends one of four
 * requests: a next-page continuation, a search, a get-all or a get-list. This object is passed as
 * the result sink, so addRecord fills the inherited results vector, which is cleared before each
 * request. Once the data request has run, the rows are written to ctx either as a single count, as
 * one row per record, or as one row per list item.
 */
package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Implements Select statement for NetSuite table */
public class NetsuiteQueryTable extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {
  /**
   * Set in execute and used by the row emitters, so execute must run before any row is written.
   */
  private RequestContext2 ctx;
  /**
   * Maps a lowercased custom field id (internalid, or scriptid when the version is above 2013) to
   * its cleaned column name; the first column seen for an id wins.
   */
  private Hashtable customFieldNames = new Hashtable();
  /**
   * Maps an internal column name, lowercased with commas and dots turned into underscores, to its
   * display column name.
   */
  private Hashtable columnAliases = new Hashtable();
  /**
   * Starts as the input table name, then becomes the resolved name, and may be replaced by the
   * search type for get-all or by "CustomRecord" for custom tables.
   */
  private String tableName = "";
  /**
   * The first four characters are parsed as an integer and compared with 2013 to choose between
   * internalid and scriptid for custom fields.
   */
  private String apiVersion = "";
  /**
   * Read from the query's NetsuiteCount value; "CountOnly" and "InlineCount" change the output,
   * and any other value emits plain rows.
   */
  private String countMode = "";
  
  public String getTypeName() {
    return "";
  }
  
  public void execute(RequestContext2 inCtx)
      throws SearchException {
    ctx = inCtx;
    // initialize base class
    initialize(inCtx);
    
    // Stays empty here, so the sixth slot of the search payload adds nothing.
    String whereIdValue = "";
    if(!StringUtils.isEmpty(connectionSettings.getValue("version")))
      apiVersion = connectionSettings.getValue("version");  
    
    // Build the request.
    tableName = inCtx.getInput("table");
    String listname = "";
    
    requestParams.setValue("tablename", tableName);
    requestParams.setValue("connectionobject", ConnectionUtil.getConnection(inCtx));
    
    // Retrieve information describing the specified table.
    results.clear();
    // Passing this as the sink lets addRecord collect the table description into results; exactly
    // one entry is accepted.
    inCtx.execute(new TableSearchRequest(), requestParams, this);

    // Get translated information from results.
    if(results.size() == 0)
      throw new InvalidCriteriaException("Unable to find a table that matches " + tableName + ".");
    else if(results.size() > 1)
      throw new InvalidCriteriaException("Only one table was requested yet information for multiple tables was returned when looking for " + tableName + ".");
    ItemFields tableInfo = (ItemFields)results.elementAt(0);
    tableName = tableInfo.getValue("tablename");
    
    // Reject tables that are marked as hidden.
    if(StringUtils.toBoolean(tableInfo.getValue("ishidden"), true))
      throw new InvalidCriteriaException("The table [" + tableName + "] is currently marked as hidden. Please try setting the IncludeChildTables connection property to True.");
    
    boolean isCustomTable = StringUtils.toBoolean(tableInfo.getValue("iscustomtable"), false);
    boolean useListMode = false; 
    
    // The ListAndRetrieve aggregate column mode turns on list mode; a table with a list name turns
    // it on as well further down.
    if (!StringUtils.isEmpty(connectionSettings.getValue("aggregateColumnMode")))
    {
        if (connectionSettings.getValue("aggregateColumnMode").equalsIgnoreCase("ListAndRetrieve"))
            useListMode = true;
    }
    
    // Retrieve the columns of the table.
    requestParams.setValue("query:table", tableName);
    results.clear();
    // results now holds one entry per column of the table, which the two map builders and
    // buildAggregateList read before results is cleared again.
    inCtx.execute(new SearchTableMetadataLoader(), requestParams, this);

    buildCustomFieldMap();
    buildColumnAliases();
    // Add the paging parameters of the query to the request.
    ItemFields queryInfo = inCtx.getDocument().getTemplate("_query");
    // The row limit comes from the query's "_query" template.
    requestParams.setValue("limit", queryInfo.getValue("limit"));
    
    if(!StringUtils.isEmpty(connectionSettings.getValue("pagesize")))
      requestParams.setValue("pagesize", connectionSettings.getValue("pagesize"));
    
    if(!StringUtils.isEmpty(tableInfo.getValue("listname")))
    {
      listname = tableInfo.getValue("listname");
      useListMode = true;
    }
    
    String aggregates = "";
    
    if(useListMode)
      aggregates = buildAggregateList();
    
    // Always set, and empty when list mode is off.
    requestParams.setValue("listnames", aggregates);
    
    countMode = queryInfo.getValue("NetsuiteCount");
    
    if(countMode.equals("CountOnly"))
    {
      // Overrides any configured page size, since only the total count is read.
      requestParams.setValue("pagesize", "10");
    }
    
    // rows@next holds "searchId|pageIndex" as written by emitRow, so "abc|3" sends searchid "abc"
    // and pageindex "3".
    if(!StringUtils.isEmpty(inCtx.getInput("rows@next")))
    {
      // Fetch next page of rows.
      String nextInfo = inCtx.getInput("rows@next");
      String searchId = StringUtils.split(nextInfo, "|")[0];
      String pageIndex = StringUtils.split(nextInfo, "|")[1];
      requestParams.setValue("searchid", searchId);
      requestParams.setValue("pageindex", pageIndex);
      
      results.clear();
      execute(new SearchMoreWithIdRequest(), inCtx, requestParams, this);
    }
    else
    {
      if(useListMode && !countMode.equals("CountOnly"))
        requestParams.setValue("bodyfieldsonly", "false");
      
      // Initially assume a search request
      RecordResultSink requestInstance = new SearchRequest();
      
      // The search name becomes the xsi:type of the search record and selects the request kind
      // below.
      String recordType = tableInfo.getValue("searchname");
      
      // A subtable of the list needs all fields, not only the body fields.
      if(!StringUtils.isEmpty(listname) && tableName.endsWith("_" + listname))
        requestParams.setValue("bodyfieldsonly", "false");
      
      String recordNamespace = tableInfo.getValue("namespaceuri");
      // Advanced transaction and item searches that have a search type get a namespace built from
      // apiVersion; GetAll switches to a get-all request keyed by the search type.
      if(!StringUtils.isEmpty(recordType))
      {
        if(recordType.equals("TransactionSearchAdvanced") && !StringUtils.isEmpty(tableInfo.getValue("searchtype")))
          recordNamespace = String.format("urn:sales_%1$s.transactions.webservices.netsuite.com", apiVersion);
        else if(recordType.equals("ItemSearchAdvanced") && !StringUtils.isEmpty(tableInfo.getValue("searchtype")))
          recordNamespace = String.format("urn:accounting_%1$s.lists.webservices.netsuite.com", apiVersion);
        else if (recordType.equals("GetAll"))
        {
            tableName = tableInfo.getValue("searchtype");
            requestInstance = new GetAllRequest();
        }
      }
      

      String pk = "";
      String pkValue = "";
      
      // Get all fields from a user-specified filter and construct an XML fragment to support the specified fields and values.
      String filterFields = queryInfo.getValue("NetsuiteCriteria");
      
      // Custom tables are always requested as "CustomRecord", which also keeps them off the
      // get-list path.
      if(isCustomTable)
      {
        tableName = "CustomRecord";
      }
      
      String attribs = "";
      
      // A saved search id is XML-escaped and added as an attribute of searchRecord.
      if(!StringUtils.isEmpty(inCtx.getInput("savedsearchid")))
        attribs = " platformSearch:savedSearchId=\"" + StringUtils.escapeXml(inCtx.getInput("savedsearchid")) + "\"";
      
      String getCriteria = queryInfo.getValue("NetsuiteGetCriteria");
      
      // An id list turns the request into a get-list only when no saved search id is given and
      // the rows are wanted: a get-list gives no total to count.
      if(!tableName.equals("CustomRecord") && !StringUtils.isEmpty(getCriteria) && StringUtils.isEmpty(attribs) && !countMode.equals("CountOnly"))
          requestInstance = new GetListOperation();
      
      // Create an XML fragment that defines the search and select criteria.
      if(requestInstance instanceof SearchRequest)
      {
        // Slots: 1 API version, 2 record namespace, 3 record type, 4 extra attributes, 5 filter
        // fields from NetsuiteCriteria, 6 where id.
        String payloadFormat = "<search xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n" +
                                "  <searchRecord xmlns:platformSearch=\"%2$s\" xsi:type=\"platformSearch:%3$s\"%4$s>\r\n" +
                                "%5$s" +
                                "%6$s" +
                                "  </searchRecord>\r\n" +
                                "</search>";
        String request = String.format(payloadFormat, apiVersion, recordNamespace, recordType, attribs, filterFields, whereIdValue);
        requestParams.setValue("query", request);
      }
      else if(requestInstance instanceof GetAllRequest)
        requestParams.setValue("recordtype", tableName);
      else if(requestInstance instanceof GetListOperation)
      {
        // Request each of the listed internal ids
        String[] internalIds = StringUtils.split(getCriteria, ",");
        // Derives the record type from the table name cut at its first underscore, with the first
        // letter lowercased, so "SalesOrder_items" gives "salesOrder".
        String typeName = tableInfo.getValue("tablename");
        if(typeName.indexOf("_") > 0)
          typeName = typeName.substring(0, typeName.indexOf("_"));
        typeName = typeName.substring(0, 1).toLowerCase() + typeName.substring(1);
        for(int ii = 0; ii < internalIds.length; ii++)
        {
          // Sets the three "#"-suffixed keys once per id from the comma-separated get criteria,
          // each with the same derived type.
          requestParams.setValue("basereftype#", "RecordRef");
          requestParams.setValue("internalid#", internalIds[ii]);
          requestParams.setValue("type#", typeName);
        }
      }
      
      results.clear();
      execute(requestInstance, inCtx, requestParams, this);
    }
    
    // Count-only output is a single row holding the first result's totalrecords, or "0" when
    // nothing came back.
    if(countMode.equals("CountOnly"))
    {
      if(results.size() > 0)
        inCtx.setOutput("count", ((ItemFields)results.elementAt(0)).getValue("totalrecords"));
      else
        inCtx.setOutput("count", "0");
      
      inCtx.pushOutput();
    }
    else if(StringUtils.isEmpty(listname))
    {
        emitRows();
    }
    else
        emitListRows(listname);
     
  }
  
  /**
   * Writes one output row per record; listIndex 0 makes alias columns take each key's first value.
   */
  private void emitRows() throws SearchException {
      for(int ii = 0; ii < results.size(); ii++) 
      {
        ItemFields record = (ItemFields)results.elementAt(ii);
        emitRow(record, 0);
        ctx.pushOutput();
      }
          
  }
  
  /**
   * Expands each record into as many rows as its longest list column has items, emitting the item
   * at the row's position from each list column.
   */
  private void emitListRows(String listname) throws SearchException {
      
      for(int i = 0; i < results.size(); i++) 
      {
        ItemFields record = (ItemFields)results.elementAt(i);
        
        // List columns are the keys named "netsuite:" plus the list name plus an underscore.
        Vector listKeys = record.findKeys("netsuite:" + listname + "_*");
        
        int maxItems = 0;
        
        for(int ii = 0; ii < listKeys.size(); ii++)
        {
            if (record.count((String)listKeys.elementAt(ii)) > maxItems)
                maxItems = record.count((String)listKeys.elementAt(ii));
        }
        
        for(int ii = 0; ii < maxItems; ii++)
        {
            emitRow(record, ii);
            // A key whose list has run out is removed and j is stepped back so the next key is not
            // skipped; with list counts 3 and 1, the second key fills only the first row.
            for(int j = 0; j < listKeys.size(); j++)
            {
                if (record.count((String)listKeys.elementAt(j)) > ii)
                {
                    String key = (String)listKeys.elementAt(j);
                    // getAt is 1-based, so row ii reads item ii + 1.
                    String value = record.getAt(key, ii + 1);
                    // Drops the 9-character "netsuite:" prefix before the alias lookup.
                    String columnName = key.substring(9);
                    if(columnAliases.containsKey(columnName))
                        columnName = (String)columnAliases.get(columnName);
                    ctx.setOutput(columnName, value);
                }
                else
                  listKeys.removeElementAt(j--);
            }
            
            // listid numbers the rows of each record from 1.
            ctx.setOutput("listid", "" + (ii + 1));
            
            ctx.pushOutput();
        }
      }
          
  }
  
  private void emitRow(ItemFields record, int listIndex) throws SearchException {
      int intVersion = 2013;
      if(apiVersion.length() >= 4)
        intVersion = StringUtils.parseInt(apiVersion.substring(0,4));     
      
      // Copies every single-valued "netsuite:" key to a column named without the prefix; keys
      // holding several values are skipped here.
      Vector keys = record.findKeys("netsuite:*");
      for(int i = 0; i < keys.size(); i++)
      {
        String netSuiteName = (String)keys.elementAt(i);
        if (record.count(netSuiteName) != 1)
            continue;
        
        String netSuiteValue = record.getValue(netSuiteName);
        String netSuiteRawName = netSuiteName.substring(9);
      
        // Strip off custom "_searchvalue".  
        if(netSuiteRawName.contains("_searchvalue"))
          netSuiteRawName = netSuiteRawName.replaceAll("_searchvalue", "");
      
        ctx.setOutput(netSuiteRawName, netSuiteValue);
      }
      
      Vector recordRaw = record.findKeys("netsuite:record_*");
      for(int i = 0; i < recordRaw.size(); i++)
      {
        String netSuiteName = (String)recordRaw.elementAt(i);
        // Drops the 16-character "netsuite:record_" prefix, so these values are also written under
        // the bare field name.
        String columnName = netSuiteName.substring(16);
        String value = record.getValue(netSuiteName);
        ctx.setOutput(columnName, value);
      }
      
      Vector searchRowRaw = record.findKeys("netsuite:searchRow_*");
      for(int i = 0; i < searchRowRaw.size(); i++)
      {
        String netSuiteName = (String)searchRowRaw.elementAt(i);
        // Drops the 19-character "netsuite:searchRow_" prefix in the same way.
        String columnName = netSuiteName.substring(19);
        String value = record.getValue(netSuiteName);
        ctx.setOutput(columnName, value);
      }
      
      // The internal and external ids are read from keys without the "netsuite:" prefix.
      if(!StringUtils.isEmpty(record.getValue("internalid_searchvalue_internalid")))
        ctx.setOutput("internalid", record.getValue("internalid_searchvalue_internalid"));
      if(!StringUtils.isEmpty(record.getValue("externalid_searchvalue_internalid")))
        ctx.setOutput("externalid", record.getValue("externalid_searchvalue_internalid"));
      
      // Matches the id node chosen in buildCustomFieldMap, so the ids found here line up with
      // customFieldNames keys.
      String idNodeName = "customfieldlist_customfield_internalid";
      if(intVersion > 2013)
        idNodeName = "customfieldlist_customfield_scriptid";
      
      // Walks the custom field entries from 1 to their count and emits only those whose lowercased
      // id is a known custom column.
      for(int i = 1; i < (record.count(idNodeName) + 1); i++)
      {
        if(customFieldNames.containsKey(record.getAt(idNodeName, i).toLowerCase()))
        {
          String customFieldname = (String)customFieldNames.get(record.getAt(idNodeName, i).toLowerCase());
          // Prefers the search value, then the value's name, then the raw value.
          String customFieldValue = record.getAt("customfieldlist_customfield_value", i);
          if(!StringUtils.isEmpty(record.getAt("customfieldlist_customfield_searchvalue", i)))
            customFieldValue = record.getAt("customfieldlist_customfield_searchvalue", i);
          else if(!StringUtils.isEmpty(record.getAt("customfieldlist_customfield_value_name", i)))
            customFieldValue = record.getAt("customfieldlist_customfield_value_name", i);
          ctx.setOutput(customFieldname, customFieldValue);
          
          // The internal id, external id and type id fall back to their searchvalue variants only
          // when the value variant is null, and each is written as a suffixed column.
          String customFieldInternalId = record.getAt("customfieldlist_customfield_value_internalid", i);
          if(customFieldInternalId == null)
            customFieldInternalId = record.getAt("customfieldlist_customfield_searchvalue_internalid", i);
          ctx.setOutput(customFieldname + "_internalid", customFieldInternalId);
          
          String customFieldExternalId = record.getAt("customfieldlist_customfield_value_externalid", i);
          if(customFieldExternalId == null)
            customFieldExternalId = record.getAt("customfieldlist_customfield_searchvalue_externalid", i);          
          ctx.setOutput(customFieldname + "_externalid", customFieldExternalId);
          
          String customFieldTypeId = record.getAt("customfieldlist_customfield_value_typeid", i);
          if(customFieldTypeId == null)
            customFieldTypeId = record.getAt("customfieldlist_customfield_searchvalue_typeid", i);          
          ctx.setOutput(customFieldname + "_typeid", customFieldTypeId);
        }
      }      
      
      // Each aliased key gives its value at position listIndex + 1 only when it has that many
      // values, so listIndex 2 needs at least 3.
      for (Enumeration en = this.columnAliases.keys(); en.hasMoreElements() ;)
      {
          String key = (String)en.nextElement();
          String value = (String)columnAliases.get(key);
          
          if (record.count(key) >= listIndex + 1)
              context.setOutput(value, record.getAt(key, listIndex + 1));
      }
      
      // InlineCount repeats the total record count on every row.
      if(countMode.equals("InlineCount"))
          ctx.setOutput("count", record.getValue("totalrecords"));
      
      // Writes the continuation token that execute splits on "|" when the next page is requested.
      if(!StringUtils.isEmpty(record.getValue("searchid")) && !StringUtils.isEmpty(record.getValue("pageindex")))
        ctx.setOutput("rows@next", record.getValue("searchid") + "|" + record.getValue("pageindex"));
  }
  
  /**
   * Reads the column metadata in results, so it must run before results is cleared for the data
   * request.
   */
  private void buildCustomFieldMap() throws SearchException {
    int intVersion = 2013;
    if(apiVersion.length() >= 4)
      intVersion = StringUtils.parseInt(apiVersion.substring(0,4));
    
    String idNode = "internalid";
    if(intVersion > 2013)
      idNode = "scriptid";    
    
    for(int ii = 0; ii < results.size(); ii++)
    {
      ItemFields result = (ItemFields)results.elementAt(ii);
      if(StringUtils.toBoolean(result.getValue("iscustom"), false) && !customFieldNames.containsKey(result.getValue(idNode).toLowerCase()))
      {
        customFieldNames.put(result.getValue(idNode).toLowerCase(), StringUtils.cleanName(result.getValue("ColumnName")));
      }
    }
  }
  
  /**
   * For example, internal name "Billing.City" with column name "BillingCity" gives "billing_city"
   * mapped to "BillingCity"; empty names and names equal to the lowercased column name get no
   * alias.
   */
  private void buildColumnAliases() throws SearchException {
    
    for(int i = 0; i < results.size(); i++)
    {
        ItemFields result = (ItemFields)results.elementAt(i);
        
        String baseColumnName = result.getValue("internalcolumnname").toLowerCase().replace(",", "_").replace(".","_");
        
        if (baseColumnName.equals("") || baseColumnName.equals(result.getValue("columnname").toLowerCase()))
            continue;
        
        columnAliases.put(baseColumnName, result.getValue("columnname"));
    }
  }
  
  /**
   * Joins the internal names of aggregate columns with commas after turning commas inside a name
   * into underscores, so "items" and "addr,book" give "items,addr_book".
   */
  private String buildAggregateList() throws SearchException {
    String aggregates = "";
    
    for(int ii = 0; ii < results.size(); ii++)
    {
      ItemFields result = (ItemFields)results.elementAt(ii);
      
      if(result.getValue("internaltype").equals("aggregate"))
      {
        if(aggregates.length() > 0)
          aggregates += ",";
        
        aggregates += result.getValue("InternalColumnName").replace(",", "_");
      }
    }
    
    return aggregates;
  }
  
  /**
   * Called for each row a request produces; the record is appended to results for the emitters and
   * map builders.
   */
  public void addRecord(ItemFields rowIn) throws SearchException {
    ItemFields record = rowIn.getRecord();
    results.add(record);
  }
}
