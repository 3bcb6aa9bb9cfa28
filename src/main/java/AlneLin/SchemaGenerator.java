/*
 * Generates a read-only schema script for a saved search by sampling its results. execute first
 * works out the search namespace and record name, either from fixed cases or from a table lookup.
 * It then runs one page of the saved search and collects the records through addRecord into the
 * inherited results list. Each field name is kept once, its type is guessed by detectType, and the
 * sorted columns are written, standard before custom, with a GET script that replays the search.
 */
package AlneLin;

import java.io.File;
import java.util.Vector;

public class SchemaGenerator extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {

	/**
	 * Builds the metadata for the inputs and outputs; SavedSearch, SavedSearchId and SearchType
	 * are required.
	 */
	public String getDescription(){
	    StringBuffer desc = new StringBuffer();

	    desc.append("<rsb:info                     \tdesc='Creates the schema for the tables specified at location.'>");
	    desc.append("<input name='SavedSearch'      desc='The name of the saved search. This will be the name of the resulting table.'  required='true'/>");
	    desc.append("<input name='SavedSearchId'    desc='The internalid of the saved search.' required='true'/>");
	    desc.append("<input name='SearchType'       desc='The type of search being used.' required='true' values='Account,AccountingPeriod,AppDefinition,AppPackage,AssemblyItem,Bin,Budget,CalendarEvent,Campaign,Classification,Contact,Customer,CustomerMessage,CustomRecord,Department,Employee,EntityGroup,File,Folder,GiftCertificate,GroupMember,InventoryNumber,Item,Issue,Job,Location,LotNumberedAssemblyItem,ManufacturingCostTemplate,ManufacturingOperationTask,ManufacturingRouting,Message,Nexus,Note,Opportunity,OtherNameCategory,Partner,PhoneCall,PriceLevel,PricingGroup,ProjectTask,PromotionCode,RevRecSchedule,RevRecTemplate,SalesRole,SerializedAssemblyItem,Solution,SiteCategory,Subsidiary,SupportCase,Task,TimeBill,Topic,Transaction,Vendor'/>");
	    desc.append("<input name='SavedSearchDescription' desc='An optional description of the saved search.'/>");
	    desc.append("<input name='ResultsToSample'  desc='An integer designating the number of results to sample.' default='50'/>");
	    desc.append("<output name='Result' \t\t\t    desc='Returns Success or Failure.'/>");
	    desc.append("<output name='SchemaFile' \t\t  desc='The generated schema file.'/>");
	    desc.append("<output name='Columns' \t\t    desc='The number of columns found.'/>");
	    desc.append("</rsb:info>");

	    return desc.toString();
	}
	
	/**
	 * Set at the start of execute to the same context, and read later for the name, the
	 * description and the file writing.
	 */
	private RequestContext2 requestContext;
	
	/**
	 * Holds the standard columns found in the sample; execute replaces it on each call, so columns
	 * never carry over between runs.
	 */
	private Vector resultColumns = new Vector ();
	private int rowCount = 0;
	
	private boolean initialized = false;
	
	
	  public void execute(RequestContext2 context) throws SearchException {
			requestContext = context;
			// Gather default input parameters.
		    ItemFields inputs = context.createItemFields();
		    // Copies the caller's inputs into a fresh field set that the lookup and search
		    // requests below share.
		    StringUtils.copyInto(context.getInputs(), inputs, false);
		    // Apply the connection settings to the inputs.
		    ConnectionUtil.applyConnection(context, inputs);
		    connectionSettings = ((LanguageService)context.getService("language.service")).getTemplate("_connection");
		    
		    // Get the schema files location.
		    String location = connectionSettings.getValue("location");
		    if(StringUtils.isEmpty(location))
		      throw new InvalidCriteriaException("Please set the Location connection string property. The " + "Location is the folder where schema files are created and "
		          + "it must be specified to define new schemas.");
		    
		    // Find the correct namespace for the specified version or use a default (2013).
		    String version = "2013_1";
		    if(!StringUtils.isEmpty(connectionSettings.getValue("version")))
		        version = connectionSettings.getValue("version");
		    
		    int versionYear = 2013;
		    // The first four characters give the year, so "2014_2" yields 2014; a shorter version
		    // string leaves 2013.
		    if(version.length() >= 4)
		        versionYear = StringUtils.parseInt(version.substring(0, 4));
		    
		    // The sample size becomes the search page size, and only page 0 is requested below.
		    if(!StringUtils.isEmpty(context.getInput("ResultsToSample")))
		        inputs.setValue("pagesize", context.getInput("ResultsToSample"));
		    
		    String url = "";
		    String type = "";
		    String savedSearchId = "";
		    String prefix = "";
		    
		    // Depending on the search type they selected, set the appropriate namespace, prefix, and search type.
		    String searchType = context.getInput("SearchType");
		    
		    // Three search types use fixed namespaces and search record names built from the
		    // version; any other type is looked up.
		    if (searchType.equals("GroupMember")) {
		        url = "urn:common_" + version + ".platform.webservices.netsuite.com";
		        prefix = "GroupMemberSearchBasic";
		    }
		    else if (searchType.equals("Item")) {
		        url = "urn:accounting_" + version + ".lists.webservices.netsuite.com";
		        prefix = "ItemSearchAdvanced";
		    }
		    else if (searchType.equals("Transaction")) {
		        url = "urn:sales_" + version + ".transactions.webservices.netsuite.com";
		        prefix = "TransactionSearchAdvanced";
		    }
		    else{
		    	//get the url, prefix from our Table Search
		    	inputs.setValue("tablename", searchType);
		    	inputs.setValue("connectionobject", ConnectionUtil.getConnection(context));
		    	// The lookup delivers its rows through addRecord, so results is cleared first and
		    	// its first row supplies the namespace and the search name; an empty lookup makes
		    	// elementAt(0) throw.
		    	results.clear();
		        context.execute(new TableSearchRequest(), inputs, this);
		        ItemFields record = (ItemFields)results.elementAt(0);
		        url = record.getValue("namespaceuri");		       
		        prefix = record.getValue("searchname");
		    }
		    
		    inputs.setValue("searchid", context.getInput("SavedSearchId"));
		    inputs.setValue("pageindex",  "0");
	
		    // Clears the lookup row so that only saved-search records are sampled below.
		    results.clear();
		    
		    resultColumns = new Vector ();
		    
		    // The saved search id attribute is added, XML-escaped, only when that input is
		    // non-empty.
		    if (! StringUtils.isEmpty(context.getInput("savedsearchid")))
		        savedSearchId = " platformSearch:savedSearchId=\"" + StringUtils.escapeXml(context.getInput("savedsearchid")) + "\"";
		    
		    // For type Item and version 2013_1, the search record gets xsi:type
		    // platformSearch:ItemSearchAdvanced under the urn:accounting_2013_1 namespace.
		    inputs.setValue("query", String.format("<search xmlns=\"urn:messages_%1$s.platform.webservices.netsuite.com\">\r\n" +
		        "  <searchRecord xmlns:platformSearch=\"%2$s\" xsi:type=\"platformSearch:%3$s\"%4$s>\r\n" +
		        "  </searchRecord>\r\n" +
		        "</search>", version, url, prefix, savedSearchId));
		    
		    // Run the search to discover the columns.
		    execute(new SearchRequest(), context, inputs, this);
		    
		    
		    // columnNames spans all sampled records, so a field seen in several records yields one
		    // column, typed from the first record that has it.
		    Vector columnNames = new Vector ();
		    Vector customColumns = new Vector ();
		
		    for (int x = 0; x < results.size(); x++)
		    {
		      Vector columns = new Vector ();
		      int externalKeyId = 0;
		      ItemFields record = (ItemFields)results.elementAt(x);
		
		      // Custom field list entries are skipped here and handled by the loop below that
		      // reads them by index; repeats within one record are dropped.
		      String[] names = record.getNames("netsuite:*");
		
		      // Retrieve the standard and custom columns separately.
		      for(int y = 0; y < names.length; y++) {
		    	  // do not discover custom columns.
					if (!names[y].startsWith("netsuite:customfieldlist") && !columns.contains(names[y]))
					    columns.add(names[y]);
			  }
		      // Custom column names come from internal ids up to version year 2013 and from script
		      // ids after that, so 2014_1 uses scriptid.
		      String internalIdString = "netsuite:customfieldlist_customfield_internalid";
		      if(versionYear > 2013) 
		    	  internalIdString = "netsuite:customfieldlist_customfield_scriptid";
		      
		      
		      // Fix up standard columns
		      for(int i = 0; i < columns.size(); i++)
		      {
		        ColumnInfo attr = new ColumnInfo ();
		        // Strips the 9-character netsuite: prefix; the value is read while the name still
		        // has its suffix, so basic_amount_searchvalue is read first and then named
		        // basic_amount.
		        attr.name = ((String)columns.elementAt(i)).substring(9);
		        String val = record.getValue("netsuite:" + attr.name);
		        // remove the _searchvalue if its there
		        attr.name = attr.name.replaceAll("_searchvalue", "");
		        // Don't re-add this column.
		        if (columnNames.contains(attr.name))
		        	continue;
		        else
		        	columnNames.add(attr.name);
		        
		        
		        attr.description = "The SavedSearch column " + attr.name + ".";
		        // detectType returns the column's current type when no rule matches, so string is
		        // preset as the fallback.
		        attr.type = "string";
		        attr.type = detectType(attr, val);
		
		        resultColumns.add(attr);
		      }
		      
		      
		      //custom columns?
		      for(int z = 0; z < record.count(internalIdString); z++)
		      {
		        // Custom columns are walked by position z, and the parallel value lists below are
		        // read at that position only when they are long enough.
		        ColumnInfo c = new ColumnInfo ();
		        // Duplicates are checked on the bare id, before any _internalId suffix is added.
		        c.name = record.getValueAt(internalIdString, z);
		        c.isCustom = true;
		        // Don't re-add this column.
		        if (columnNames.contains(c.name))
			        continue;
		        else
		        	columnNames.add(c.name);
		        
		        String val = "";
		        c.type = "string";
		        // A non-empty internal id value adds _internalId to the name and keeps the type as
		        // string; otherwise a non-empty search value decides the type, and with neither
		        // the column stays string.
		        if (record.count("netsuite:customfieldlist_customfield_searchvalue_internalid") > z && !StringUtils.isEmpty(record.getValueAt("netsuite:customfieldlist_customfield_searchvalue_internalid", z)))
		        {
		          c.name = c.name + "_internalId";
		          val = record.getValueAt("netsuite:customfieldlist_customfield_searchvalue_internalid", z);
		
		        }
		        else if (record.count("netsuite:customfieldlist_customfield_searchvalue") > z && !StringUtils.isEmpty(record.getValueAt("netsuite:customfieldlist_customfield_searchvalue", z)))
		        {
		          val = record.getValueAt("netsuite:customfieldlist_customfield_searchvalue", z);
		          c.type = detectType(c,val);
		        }
		
		        c.description = "The CustomField column " + c.name + ".";
		
		        customColumns.add(c);
		      }
		    }
		    
		    // Sort the columns by name.
		    resultColumns = (sortByName (resultColumns));
		    customColumns = (sortByName (customColumns));
		    
		    // Generate the schema.
		    String tName = requestContext.getInput("SavedSearch");
		    String desc = requestContext.getInput("SavedSearchDescription");
		    if (desc == null || desc.equals("")) desc = "The SavedSearch " + tName + ".";
		
		    // Get the directory where it will be stored.
		    if (!location.endsWith(File.separator))
		      location += File.separator;
		
		    // Format the name of the schema file.
		    String schemaBaseName = StringUtils.toIdentifier(tName);
		    // One leading underscore left by the identifier conversion is dropped; the file name
		    // is that base name plus .rsd.
		    if ((schemaBaseName.startsWith("_")))
		      schemaBaseName = schemaBaseName.substring(1);
		    String fName = schemaBaseName + ".rsd";
		    // fullName appears only in the outputs and the message; the file is written under
		    // fName.
		    String fullName = location + fName;
		    StringBuilder buf = new StringBuilder();
		    buf.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\r\n\r\n");
		    buf.append("  <rsb:info title=\"" + schemaBaseName + "\" description=\"" + StringUtils.escapeXml(desc) + "\">\r\n\r\n");
		
		    for (int i = 0; i < resultColumns.size(); i++) {  // Columns.
		      ColumnInfo col = (ColumnInfo)resultColumns.elementAt(i);

		      buf.append("    <attr name='" + col.name + "' xs:type='" + col.type + "' description='" + col.description + "' other:iscustom='" + col.isCustom + "'  readonly='true'/>\r\n");
		    }
		    
		    // now the custom columns, after all of them.
		    
		    for (int i = 0; i < customColumns.size(); i++) {  // Columns.
			      ColumnInfo col = (ColumnInfo)customColumns.elementAt(i);
	
			      buf.append("    <attr name='" + col.name + "' xs:type='" + col.type + "' description='" + col.description + "' other:iscustom='" + col.isCustom + "'  readonly='true'/>\r\n");
			  }
		
		    // Declares the rows@next input that the schema describes as the paging column.
		    buf.append("    <input name='rows@next' xs:type='string' description='This is a system column used to page through the results in NetSuite.'/>\r\n");
		    buf.append("  </rsb:info>\r\n\r\n\r\n\r\n");
		
		    // The GET script stores the saved search id and type as attributes, then calls the
		    // saved search operation and pushes its output.
		    buf.append("<rsb:script method='GET'>\r\n");
		    buf.append("  <rsb:set attr='savedsearchid' value='" + context.getInput("SavedSearchId") + "'/>\r\n");
		    buf.append("  <rsb:set attr='searchtype' value='" + searchType + "'/>\r\n");
		    buf.append("  <rsb:call op='netsuiteadoExecuteSavedSearch'>\r\n");
		    buf.append("    <rsb:push/>\r\n");
		    buf.append("  </rsb:call>\r\n");
		    buf.append("\r\n</rsb:script>\r\n\r\n\r\n");
		    buf.append("</rsb:script>");
		
		
		    StringUtils.writeFile(requestContext, buf.toString(), fName, false);
	
		    context.setOutput("result", "success");				       
		    context.setOutput("schemafile", fullName);
		    // Columns counts only the standard columns; custom columns are not included.
		    context.setOutput("columns", resultColumns.size() + "");
		    context.pushOutput();
		    context.addMessage("Schema: " + fName, "The schema " + fullName + " was created.");
		  }
		
			  /**
			   * Checks in order: a name containing internalid stays string; a numeric value is
			   * integer if parseInt succeeds, else double; true or false in any case is boolean; a
			   * value parseDate accepts is datetime. A failed date parse leaves the type as it
			   * was.
			   */
			  private String detectType(ColumnInfo col, String val){ 
				    if (col.name.indexOf("internalid") != -1)
				      col.type = "string"; // To include for internalid fields and the like that have non-int values.
				    else if (StringUtils.isNumeric(val))
				    {
				      try{
				        StringUtils.parseInt(val);
				        col.type = "integer";
				      }catch(Exception e){
				    	col.type = "double"; // not an integer
				      }
				    }
				    else if (val.toLowerCase().equals("false") || val.toLowerCase().equals("true"))
				      col.type = "boolean";
				    else {
				      try{
				        DateValue d = new DateValue();
				        StringUtils.parseDate(val,d);
				        col.type = "datetime";
				      }catch(Exception e){
				        
				      }
				    }
				
				    return col.type;
			  }
	  /**
	   * Insertion sort into a new Vector by case-sensitive compareTo on the name, or on the
	   * element itself when it is a String. Each element goes before the first strictly greater
	   * name, so equal names keep their input order, and the input is left unchanged.
	   */
	  private Vector sortByName (Vector refs)
	  {
	    Vector list = new Vector();
	    boolean added = false;

	    for (int i = 0; i < refs.size(); i++)
	    {
	      String name = "";
	      if (refs.elementAt(i) instanceof ColumnInfo)
	        name = ((ColumnInfo)refs.elementAt(i)).name;
	      else
	        name = (String)refs.elementAt(i);
	      
	      added = false;
	      for(int x = 0; x < list.size(); x++)
	      {
	        String listName = "";
	        if (list.elementAt(x) instanceof ColumnInfo)
	          listName = ((ColumnInfo)list.elementAt(x)).name;
	        else
	          listName = (String)list.elementAt(x);

	        if(name.compareTo(listName) < 0) // if the name will come before listName in the list
	        {
	          // Insert the name before it.
	          list.insertElementAt(refs.elementAt(i), x);
	          added = true;
	          break;
	        }
	      }
	      if (!added)
	        list.add(refs.elementAt(i));
	    }

	    return list;
	  }

	  // Adds the result to the Vector.
	  public void addRecord(ItemFields result) throws SearchException{
	      // Receives records from both the table lookup and the saved search, appending each one
	      // to the inherited results list.
	      results.add(result);
	  }
		  
	  /**
	   * One discovered column; isCustom is written as the other:iscustom flag in the schema.
	   */
	  class ColumnInfo{
	    public boolean readOnly = false;
	    public boolean isCustom = false;

	    public String name;
	    public String type;
	    public String description;

	  }
}
