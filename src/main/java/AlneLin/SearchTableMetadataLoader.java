/*
 * Builds the column list for one table and writes one output row per column. execute first looks
 * the table up with a TableSearchRequest, and addRecord collects every record a request returns
 * into resultRecords, which is cleared before each later request. Custom record types take
 * standard and custom fields from a GetListOperation result. Predefined tables take attribute and
 * element columns from an AdvancedSearchRequest and, optionally, custom fields from a
 * CustomFieldSearchRequest. Every column becomes a ColumnDescriptor held in keyColumns or columns
 * in case-insensitive name order, and pushColumnRows emits the key columns first, then the rest.
 */
package AlneLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Because it implements RecordResultSink, passing this to a request routes each returned record
 * into addRecord, and that is how every request in execute hands back its results.
 */
public class SearchTableMetadataLoader extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {
	/**
	 * Size reported for string columns, read from "defaultcolumnsize"; when it is empty, created
	 * columns fall back to 250, or to 5000 or 2000 for the aggregate and reference-style cases.
	 */
	private String DefaultColumnSize = "";
	/**
	 * Size for aggregate list columns and for document, image and list-record custom fields; when
	 * set, it wins over DefaultColumnSize for those columns.
	 */
	private String DefaultAggregateSize = "";
	/**
	 * When "Ignore" (compared ignoring case), aggregate list columns and the dotted child columns
	 * of such lists are reported with isHidden true; any other configured value leaves them
	 * visible.
	 */
	private String AggregateColumnMode = "Ignore";
	/**
	 * Position of the table's base name in recordTypes or itemTypes, or -1 when no transaction or
	 * item subtype matched; a match also picks the transactionTypes entry read in
	 * addCustomFieldColumns and causes the search prefix to be sent.
	 */
	private int searchIndex = -1;

	/**
	 * Each mapping array is read five entries at a time by addColumnMappings: schema name,
	 * criteria column name, search column, criteria type, select type, so its length must be a
	 * multiple of five. addColumns copies all four values, so an empty entry, as in the addr1
	 * rows, blanks that field on the reported column.
	 */
	private static String[] accountColumns = new String[] {"openingBalance", "balance", "balance", "SearchDoubleField",
		"SearchColumnDoubleField","cashFlowRate","cashFlowRateType","cashFlowRateType","SearchEnumMultiSelectField",
		"SearchColumnEnumSelectField","generalRate","generalRateType","generalRateType","SearchEnumMultiSelectField",
		"SearchColumnEnumSelectField","acctName","name","name","SearchStringField","SearchColumnStringField","acctType","type","type","SearchEnumMultiSelectField",
		"SearchColumnEnumSelectField","acctNumber","number","number","SearchStringField","SearchColumnStringField","subsidiaryList","subsidiary","subsidiary","SearchMultiSelectField","SearchColumnSelectField" };
	private static String[] classificationColumns = new String[] {"subsidiaryList", "subsidiary", "subsidiary", "SearchMultiSelectField", 
		"SearchColumnSelectField" }; 
	private static String[] departmentColumns = new String[] {"subsidiaryList", "subsidiary", "subsidiary", "SearchMultiSelectField", 
		"SearchColumnSelectField" }; 
	private static String[] expenseCategoryColumns = new String[] {"expenseAcct","account","account","SearchMultiSelectField","SearchColumnSelectField"}; 
	private static String[] itemRevisionColumns = new String[] {"inactive","","isInactive","","SearchColumnBooleanField"};
	private static String[] locationColumns = new String[] { "addr1","","address1","",
			"SearchColumnStringField","addr2","","address2","","SearchColumnStringField","addr3","","address3","","SearchColumnStringField",
			"addrText","address","","SearchStringField","","addrPhone","phone","phone","SearchStringField",
			"SearchColumnStringField","subsidiaryList","subsidiary","subsidiary","SearchMultiSelectField",
			"SearchColumnSelectField" }; 
	private static String[] revRecTemplateColumns = new String[] {"amortizationType","amorType","amorType","SearchEnumMultiSelectField",
			"SearchColumnStringField","amortizationPeriod","amorPeriod","amorPeriod","SearchLongField","SearchColumnStringField" }; 
	private static String[] subsidiaryColumns = new String[] {"addr1","","address1","","SearchColumnStringField","addr2",
			"","address2","","SearchColumnStringField","addr3","","address3","","SearchColumnStringField","addrText","address",
			"","SearchStringField","","addrPhone","phone","phone","SearchStringField","SearchColumnStringField" };
	private static String[] messageColumns = new String[] {"incoming","","isIncoming","","SearchColumnBooleanField",
		   "emailed","","isEmailed","","SearchColumnBooleanField" }; 
	private static String[] employeeColumns = new String[] {"hasOfflineAccess","offlineAccess","offlineAccess",
		   "SearchBooleanField","SearchColumnBooleanField" }; 
	private static String[] timeBillColumns = new String[] {"payrollItem","payItem","payItem","SearchMultiSelectField",
		   "SearchColumnSelectField","supervisorApproval","approved","supervisorApproval","SearchBooleanField","SearchColumnBooleanField",
		   "createdDate","dateCreated","dateCreated","SearchDateField","SearchColumnDateField","lastModifiedDate","lastModified","lastModified",
		   "SearchDateField","SearchColumnDateField","isBillable","billable","isBillable","SearchBooleanField","SearchColumnBooleanField",
		   "tranDate","date","date","SearchDateField","SearchColumnDateField" }; 
	private static String[] fileColumns = new String[] {"lastModifiedDate","modified","modified","SearchDateField",
		   "SearchColumnDateField","createdDate","created","created","SearchDateField","SearchColumnDateField","fileSize","documentSize","documentSize","SearchLongField",
		   "SearchColumnLongField" }; 
	private static String[] folderColumns = new String[] {"isPrivate","private","","SearchBooleanField","" }; 
	private static String[] campaignColumns = new String[] {"totalRevenue","","revenue","","SearchColumnDoubleField" }; 
	private static String[] jobColumns = new String[] {"entityStatus","status","entityStatus","SearchMultiSelectField",
		   "SearchColumnSelectField" }; 
	private static String[] opportunityColumns = new String[] {"estGrossProfit","tranEstGrossProfit","tranEstGrossProfit",
		   "SearchDoubleField","SearchColumnDoubleField","estGrossProfitPercent","tranEstGrossProfitPct","tranEstGrossProfitPct",
		   "SearchDoubleField","SearchColumnDoubleField","createdDate","dateCreated","dateCreated","SearchDateField","SearchColumnDateField",
		   "totalCostEstimate","tranCostEstimate","tranCostEstimate","SearchDoubleField","SearchColumnDoubleField","altSalesRangeLow","rangeLowAlt",
		   "rangeLowAlt","SearchDoubleField","SearchColumnDoubleField","altSalesRangeHigh","rangeHighAlt","rangeHighAlt","SearchDoubleField",
		   "SearchColumnDoubleField" }; 
	private static String[] calendarEventColumns = new String[] {"endByDate","","endTime","","SearchColumnStringField" }; 
	private static String[] issuesColumns = new String[] {"issueType","type","type","SearchMultiSelectField","SearchColumnStringField",
		   "issueStatus","status","issueStatus","SearchMultiSelectField","SearchColumnSelectField","newDetails","details","","SearchStringField",""
		   }; 
	private static String[] solutionColumns = new String[] {"solutionCode","code","solutionCode","SearchStringField",
		   "SearchColumnStringField","longDescription","description","description","SearchStringField","SearchColumnStringField","displayOnline",
		   "isOnline","displayOnline","SearchBooleanField","SearchColumnBooleanField"}; 
	private static String[] siteCategoryColumns = new String[] {"website","name","name","SearchMultiSelectField","SearchColumnStringField" }; 
	/**
	 * Stored by execute so that pushColumnRows can write outputs later.
	 */
	private RequestContext2 context;
	/**
	 * Resolved table name; it is also used in each column description and matched against
	 * rectype_name of custom fields.
	 */
	private String tableName = "";
	/**
	 * Optional filter: when set, addColumns keeps only the column whose final name equals it
	 * ignoring case; standard and custom field columns are not filtered.
	 */
	private String columnName = "";
	/**
	 * Read by addCustomRecordFields; execute replaces it with the leading year of a version such
	 * as "2014_2", which gives 2014.
	 */
	private int apiYear = 2013;
	/**
	 * Filled only by addRecord and cleared before each request, so it holds just the latest
	 * request's records.
	 */
	private Vector resultRecords = new Vector();

	/**
	 * Lowercased reference sub-field names to show, "internalid" and "name" by default; addColumns
	 * and addStandardColumns test against lowercase literals.
	 */
	private Vector referenceColumnNames = new Vector();
	/**
	 * Non-key columns, kept sorted by insertSortedColumn and pushed after keyColumns.
	 */
	private Vector columns = new Vector();
	/**
	 * Key columns, such as internalId and ListId, pushed before all others.
	 */
	private Vector keyColumns = new Vector();
	/**
	 * Per-table overrides keyed by schema name; selectColumnMappings rebuilds it and addColumns
	 * reads it.
	 */
	private Hashtable columnMappings = new Hashtable();

	public String getDefaultPrefix() {
		return "";
	}

	public void execute(RequestContext2 context) throws SearchException {
		this.context = context;

		initialize(context);

		String Logfile = connectionSettings.getValue("logfile");
	
		// Verbosity defaults to 1 and parsing falls back to 1; progress messages are logged only
		// at 4 or above.
		int Verbosity = 1;
		if (!StringUtils.isEmpty(connectionSettings.getValue("verbosity")))
			Verbosity = StringUtils.toInt(connectionSettings.getValue("verbosity"),1);
	
		if (Verbosity >= 4)
			logMessage(context,"Listing table columns for " + context.getInput("tableName"),Logfile);
	
		if (!StringUtils.isEmpty(connectionSettings.getValue("version"))) {
			String version = connectionSettings.getValue("version");
			// The year is taken only when the version is longer than five characters with '_' at
			// index 4, e.g. "2014_2" gives "2014" and apiYear 2014; any other form keeps 2013.
			if ((version.length() > 5) && (version.indexOf('_') == 4)) {
				String year = version.substring(0,4);
				apiYear = StringUtils.parseInt(year);
			}
		}

		DefaultColumnSize = connectionSettings.getValue("defaultcolumnsize");
		DefaultAggregateSize = connectionSettings.getValue("defaultAggregateSize");
		
		if (!StringUtils.isEmpty(connectionSettings.getValue("aggregateColumnMode")))
			AggregateColumnMode = connectionSettings.getValue("aggregateColumnMode");

		// A configured list such as "InternalId,ExternalId" replaces the default pair, and each
		// name is lowercased before storing.
		String[] refNames = null;

		if (!StringUtils.isEmpty(connectionSettings.getValue("includeReferenceColumns")))
			refNames = StringUtils.split(connectionSettings.getValue("includeReferenceColumns"), ",");
		else
			refNames = new String[] { "InternalId", "Name" };

		for (int i = 0; i < refNames.length; i++)
			referenceColumnNames.add(refNames[i].toLowerCase());

		// "query:table" takes precedence over "tableName".
		tableName = !StringUtils.isEmpty(context.getInput("query:table")) ? context.getInput("query:table") : context.getInput("tableName");
		columnName = context.getInput("ColumnName");

		if (StringUtils.isEmpty(tableName))
			throw new InvalidCriteriaException("A TableName must be specified to retrieve column information.");

		requestParams.setValue("tablename", tableName);
		requestParams.setValue("connectionobject", ConnectionUtil.getConnection(context));

		// The table lookup's records arrive through addRecord, so stale records from an earlier
		// request must be removed first.
		resultRecords.clear();
		if (Verbosity >= 4)
			logMessage(context,"Getting basic table information for " + tableName ,Logfile);

		// first we need to either get the search name or if the table is a custom
		// record type
		// we need to get the script id of the custom record type

		context.execute(new TableSearchRequest(), requestParams,
				this);

		// Exactly one table record is required: none and several both end the call with an
		// InvalidCriteriaException.
		if (resultRecords.size() == 0)
			throw new InvalidCriteriaException("Unable to find a table that matches " + tableName + ".");

		if (resultRecords.size() > 1)
			throw new InvalidCriteriaException("Only one table was requested but information for multiple tables was returned when looking for " + tableName + ".");

		ItemFields tableFields = (ItemFields) resultRecords.elementAt(0);
		String listname = tableFields.getValue("listname");

		// Custom record types are described from the record type's own field list, not from a
		// search's column lists.
		if (StringUtils.toBoolean(((ItemFields) resultRecords.elementAt(0)).getValue("iscustomtable"),false)) {
			if (Verbosity >= 4)
				logMessage(context,"Found that we are working with a custom table. Getting field information for the custom table." ,Logfile);
			// I am using the getList method to get information on the custom record type.
			requestParams.setValue("scriptid", tableFields.getValue("scriptid"));
			// The scriptid and internalid come from the table lookup and identify which custom
			// record type GetListOperation fetches.
			requestParams.setValue("internalid", tableFields.getValue("internalid"));
			requestParams.setValue("type", "customRecordType");
			requestParams.setValue("basereftype", "CustomizationRef");
			// Cleared so that element 0, which addStandardColumns and addCustomRecordFields both
			// read, is the fetched record type.
			resultRecords.clear();

			execute(new GetListOperation(), context, requestParams, this);
			if (resultRecords.size() > 1)
				throw new InvalidCriteriaException("Only one table was requested but information for multiple tables was returned when looking for " + context.getInput("tablename") + ".");

			ItemFields templateRecord = (ItemFields) resultRecords.elementAt(0);

			// Standard columns go in before custom fields, so a custom field labelled like a
			// standard column, e.g. "Name", is renamed "Name2" by insertSortedColumn.
			addStandardColumns();
			if (Verbosity >= 4)
				logMessage(context,"Adding custom column information for the custom table.",Logfile);
			addCustomRecordFields();

		} else {
			if (Verbosity >= 4)
				logMessage(context,"Found that we are working with a predefined table. Getting field information for the table.",Logfile);
			if (!StringUtils.isEmpty(tableFields.getValue("searchname"))) {
				// for transaction and item searches determine which
				// transaction or item type is being requested.
				if ((tableFields.getValue("searchname")
						.equals("TransactionSearchAdvanced"))
						&& (!StringUtils.isEmpty(tableFields.getValue("searchtype")))) {
					// checking to see that transaction type is in the sublist for
					// transactions and set the search index
					String typename = tableName;
					// Only the part before the first underscore names the subtype, e.g.
					// "SalesOrder_Items" gives "SalesOrder"; a leading underscore (index 0) leaves
					// the name whole.
					if (typename.indexOf("_") > 0)
						typename = typename.substring(0, typename.indexOf("_"));
					// Case-insensitive comparison; the first matching entry sets searchIndex.
					for (int i = 0; i < recordTypes.length; i++) {
						if (recordTypes[i].toLowerCase().equals(
								typename.toLowerCase())) {
							searchIndex = i;
							break;
						}
					}
				} else if ((tableFields.getValue("searchname")
						.equals("ItemSearchAdvanced"))
						&& (!StringUtils.isEmpty(tableFields.getValue("searchtype")))) {
					// checking to see that item type is in the sublist for items
					// and set the search index
					String typename = tableName;
					if (typename.indexOf("_") > 0)
						typename = typename.substring(0, typename.indexOf("_"));
					for (int i = 0; i < itemTypes.length; i++) {
						if (itemTypes[i].toLowerCase().equals(
								typename.toLowerCase())) {
							searchIndex = i;
							break;
						}
					}
				}
			}
			// remove the last part of the search name to get the search prefix.
			String searchPrefix = tableFields.getValue("searchname");
			// The suffix is cut to get the prefix, e.g. "TransactionSearchAdvanced" gives
			// "Transaction" and "AccountSearch" gives "Account"; a name ending "SearchBasic"
			// passes the first two tests and reaches the third, and a name with none of these
			// suffixes is kept whole.
			if (searchPrefix.endsWith("SearchAdvanced"))
				searchPrefix = searchPrefix.substring(0, searchPrefix
						.indexOf("SearchAdvanced"));
			else if (searchPrefix.endsWith("Search"))
				searchPrefix = searchPrefix.substring(0, searchPrefix
						.indexOf("Search"));
			else if (searchPrefix.endsWith("SearchBasic"))
				searchPrefix = searchPrefix.substring(0, searchPrefix
						.indexOf("SearchBasic"));
			if (Verbosity >= 4)
				logMessage(context,"SearchPrefix for the " + tableName + " was found to be " + searchPrefix ,Logfile);
			// The prefix is sent as searchname only when a transaction or item subtype matched.
			if (searchIndex > -1)
				requestParams.setValue("searchname", searchPrefix);

			String schemaFile = tableFields.getValue("schemafile");

			resultRecords.clear();
			// The returned record carries the table's column lists under the "attribute" and
			// "element" keys read by addColumns.
			context.execute(new AdvancedSearchRequest(),requestParams, this);

			if (resultRecords.size() > 1)
				throw new InvalidCriteriaException("Only one table was requested but information for multiple tables was returned when looking for " + context.getInput("tablename") + ".");

			ItemFields searchCols = (ItemFields) resultRecords.elementAt(0);

			String customizationType = "";

			// Must run before addColumns, which applies columnMappings to each column it builds.
			selectColumnMappings(tableName);

			if (Verbosity >= 4)
				logMessage(context,"Reporting attribute columns for the table.",Logfile);
			// Reference and list tracking in addColumns is local to one call, so an element column
			// is judged only against parents seen among the elements.
			addColumns(searchCols, "attribute",listname);
			// A table with a list name also gets a ListId string column, reported as a key.
			if (!StringUtils.isEmpty(tableFields.getValue("listname"))) {
				ColumnDescriptor listIdColumn = createStringColumn("ListId", "");
				listIdColumn.isKey = true;
				keyColumns.add(listIdColumn);
			}
			if (Verbosity >= 4)
				logMessage(context,"Reporting element columns for the table.",Logfile);
			addColumns(searchCols, "element",listname);

			// Custom field columns are included unless "includeCustomFieldColumns" is set false.
			if (StringUtils.toBoolean(connectionSettings.getValue("includeCustomFieldColumns"),true)) {
				if (schemaFile.endsWith("accounting.xsd") || tableName.equals("PromotionCode"))
					customizationType = "otherCustomField";
				// This chain is separate from the check above and overwrites otherCustomField
				// whenever one of its tests matches.
				if (schemaFile.endsWith("employees.xsd") || schemaFile.endsWith("relationships.xsd") || schemaFile.endsWith("website.xsd"))
					customizationType = "entityCustomField";
				else if (schemaFile.endsWith("scheduling.xsd") || schemaFile.endsWith("marketing.xsd") || schemaFile.endsWith("support.xsd"))
					customizationType = "crmCustomField";
				else if ((searchIndex > -1 && tableFields.getValue("searchname").equals("TransactionSearchAdvanced")) || schemaFile.startsWith("transactions"))
					customizationType = "transactionBodyCustomField";
				else if (searchIndex > -1 && tableFields.getValue("searchname").equals("ItemSearchAdvanced"))
					customizationType = "itemCustomField";
				// With no customization type chosen, no custom field search runs.
				if (!customizationType.equals("")) {
					if (Verbosity >= 4)
						logMessage(context,"Reporting custom field columns for the table with customization type " + customizationType,Logfile);
					requestParams.setValue("customizationtype",customizationType);
					requestParams.setValue("includeinactives","false");
					resultRecords.clear();

					// The custom field records replace resultRecords, and addCustomFieldColumns
					// reads them from there.
					execute(new CustomFieldSearchRequest(), context, requestParams,this);
					addCustomFieldColumns(tableName,customizationType);
				}
			}
		}

		if (Verbosity >= 4)
			logMessage(context,"Reporting primary columns for the table.",Logfile);
		// Key columns are pushed first, so they lead the output rows.
		pushColumnRows(keyColumns);

		if (Verbosity >= 4)
			logMessage(context,"Reporting other columns for the table.",Logfile);
		pushColumnRows(columns);

		if (Verbosity >= 4)
			logMessage(context,"Finished processing metadata for the table " + tableName,Logfile);

	}

	


	/**
	 * Records are appended in delivery order; execute checks the count and reads element 0.
	 */
	public void addRecord(ItemFields result) throws SearchException {
		resultRecords.add(result);
	}

	/**
	 * All values come from parallel lists in columnList indexed by i: the name under mapping, plus
	 * mapping+"type", "values", "containslist", "onlist", "criteriatype", "searchcolumn" and
	 * "maxoccurs". The local vectors grow as the loop runs, so a child column can only be hidden
	 * by a parent that appears earlier in the list.
	 */
	private void addColumns(ItemFields columnList, String mapping, String listname)	throws SearchException {
		Vector listnames = new Vector();
		Vector references = new Vector();
		Vector listcolumns = new Vector();

		for (int i = 0; i < columnList.count(mapping); i++) {
			boolean IsKey = false;
			String name = columnList.getValueAt(mapping, i);

			String originalName = name;
			boolean Hidden = false;
			
			// A dotted child is hidden when its parent was an earlier RecordRef and its last part
			// is not a chosen reference name; with the defaults, after "customer" typed RecordRef,
			// "customer.internalId" stays visible as "customer_internalId" while
			// "customer.externalId" is hidden. In Ignore mode, children of an earlier aggregate
			// list are hidden too.
			if (originalName.indexOf('.')>0)
			{
				String colname = name.substring(name.lastIndexOf('.')+1);
				String parent = name.substring(0,name.lastIndexOf('.'));
				if ((references.contains(parent)) && (!referenceColumnNames.contains(colname.toLowerCase())))
					Hidden = true;
				else if ((AggregateColumnMode.equalsIgnoreCase("Ignore")) && (listcolumns.contains(parent)))
					Hidden = true;
				name = name.replace(".","_");
			}
			// Comma-separated names follow the reference rule only, using the name as it stands
			// after dots became underscores.
			if (originalName.indexOf(',')>0)
			{
				String colname = name.substring(name.lastIndexOf(',')+1);
				String parent = name.substring(0,name.lastIndexOf(','));
				if ((references.contains(parent)) && (!referenceColumnNames.contains(colname.toLowerCase())))
					Hidden = true;
				name = name.replace(",","_");
			}

			
			String type = columnList.getValueAt(mapping + "type", i);
			String internalType = type;
			String values = columnList.getValueAt(mapping + "values", i);

			// Tested after separators were replaced, so only a column whose whole name is
			// internalid, ignoring case, becomes a key.
			if (name.equalsIgnoreCase("internalid"))
				IsKey = true;

			// The original name is recorded so that later dotted children of this reference can be
			// judged at 307.
			if (type.equals("platformCore:RecordRef")) {
				references.add(originalName);
			}


			boolean isList = StringUtils.toBoolean(columnList.getValueAt(mapping + "containslist", i),false);
			// A column passes when it matches the columnName filter, is not a list member unless
			// it is a list itself or starts with listname, and is not named exactly listname.
			if (
				(StringUtils.isEmpty(columnName) || name.equalsIgnoreCase(columnName)) &&
				(!StringUtils.toBoolean(columnList.getValueAt(mapping + "onlist", i),false)|| isList || (!StringUtils.isEmpty(listname) && name.startsWith(listname)))&&
				(StringUtils.isEmpty(listname) || !listname.equals(name))
			   ) {

				boolean hasColumn = false;
				// A list member counts as already covered when its name is longer than and starts
				// with a registered list name, e.g. "itemList_item" under "itemList"; a covered
				// column that is itself a list is hidden.
				if (StringUtils.toBoolean(columnList.getValueAt(mapping + "onlist", i),false)) {
					for (int n = 0; n < listnames.size(); n++) {
						String listName = (String) listnames.elementAt(n);
						if ((name.length() > listName.length())	&& (name.startsWith(listName))) {
							hasColumn = true;
							if (isList) Hidden = true;
							break;
						}
					}
				}
	
				// Covered columns are dropped unless hidden; hidden ones are still reported,
				// flagged isHidden.
				if ((!hasColumn) || (Hidden)) {
					// A non-xsd type with no values is a complex type: a list becomes an aggregate
					// column named with an "Aggregate" suffix, and any other complex type is
					// skipped unless already hidden.
					if (StringUtils.isEmpty(values) && type.indexOf("xsd:") != 0) {
						if (isList)	{
							// The list registers under its name without the suffix, so later
							// members can match it at 346.
							if (StringUtils.isEmpty(listname) || name.startsWith(listname + "_")) listnames.add(name);
							name = name + "Aggregate";
							internalType = "aggregate";
							if (AggregateColumnMode.equalsIgnoreCase("Ignore")) Hidden = true;
							listcolumns.add(originalName);
						}
						else if (!Hidden)  continue;
					}

					// Within the table's own list only the last segment is kept, e.g. listname
					// "itemList" turns "itemList_item_quantity" into "itemList_quantity".
					if (!StringUtils.isEmpty(listname) && name.startsWith(listname+"_")) {
						String shortName = name.substring(listname.length()+1);
						if (shortName.indexOf("_")>0)
							shortName=shortName.substring(shortName.indexOf("_")+1);
						name = name.substring(0,listname.length()+1) + shortName;						
					}

					// Only these xsd types change the data type; RecordRef, enumerations and other
					// types stay "string".
					String lowerType = type.toLowerCase();
					String systemDataType = "string";
						if ((lowerType.equals("xsd:date")) || (lowerType.equals("xsd:datetime")))
							systemDataType = "datetime";
						else if (lowerType.equals("xsd:long"))
							systemDataType = "long";
						else if (lowerType.equals("xsd:double"))
							systemDataType = "double";
						else if (lowerType.equals("xsd:boolean"))
							systemDataType = "boolean";
						else if (lowerType.equals("xsd:int"))
							systemDataType = "int";

						ColumnDescriptor column = new ColumnDescriptor();

						column.isHidden = Hidden;
						column.internalName = originalName;
						column.internalType = internalType;
						column.criteriaType = columnList.getValueAt(mapping + "criteriatype", i);

						// "Search" is six characters, so "SearchStringField" becomes
						// "SearchColumnStringField"; a criteria type of six or fewer characters
						// leaves selectType and criteriaColumnName unset.
						if (column.criteriaType.length() > 6) {
							column.selectType = "SearchColumn"
									+ columnList.getValueAt(mapping + "criteriatype", i)
											.substring(6);
							column.criteriaColumnName = originalName;
						}

						column.systemDataType = systemDataType;
						column.name = name;
						column.searchColumn = columnList.getValueAt(mapping + "searchcolumn", i);

						
						column.isKey = IsKey;
						// Size order for strings: DefaultAggregateSize for aggregates, then
						// DefaultColumnSize, then 5000 for aggregates, else 250; non-string
						// columns get no size here.
						if (systemDataType.equals("string")) {
							if (!StringUtils.isEmpty(DefaultAggregateSize) && (internalType.equals("aggregate")))
								column.columnSize = DefaultAggregateSize;
							else if ((systemDataType.equals("string")) && (!StringUtils.isEmpty(DefaultColumnSize)))
								column.columnSize = DefaultColumnSize;
							else if (internalType.equals("aggregate"))
								column.columnSize = "5000";
							else
								column.columnSize = "250";
						}
							
						column.values = values;
						column.maxOccurs = StringUtils.isEmpty(columnList.getValueAt(mapping + "maxoccurs", i)) ? "" : columnList.getValueAt(mapping + "maxoccurs", i);
						column.isNullable = false;
						column.isReadOnly = false;
						
						// Overrides are looked up by original schema name and replace all four
						// fields, e.g. for Account, "openingBalance" gets criteria column
						// "balance" and type SearchDoubleField.
						if (columnMappings.containsKey(column.internalName))
						{
							ColumnDescriptor lookup = (ColumnDescriptor) columnMappings.get(column.internalName);
							column.criteriaColumnName = lookup.criteriaColumnName;
							column.searchColumn = lookup.searchColumn;
							column.criteriaType = lookup.criteriaType;
							column.selectType = lookup.selectType;
						}
						
						if (column.isKey)
							this.insertSortedColumn(keyColumns,column);
						else
							this.insertSortedColumn(columns,column);						
							
								
				}
			}
		}
	}


	/**
	 * Each record from the custom field search becomes a column when it applies to the table:
	 * first by its "appliesto" flag for the table or a rectype_name equal to tableName, then
	 * possibly overridden by a "body" flag.
	 */
	private void addCustomFieldColumns(String TableName, String CustomizationType) throws SearchException {
		boolean UseSimpleNames = false;
		if (!StringUtils.isEmpty(connectionSettings.getValue("usesimplenames"))) UseSimpleNames = StringUtils.toBoolean(connectionSettings.getValue("usesimplenames"),false);

		for (int i = 0; i < resultRecords.size(); i++)
		{
			ItemFields customField = (ItemFields) resultRecords.elementAt(i);
			boolean appliesTo = StringUtils.toBoolean(customField.getValue("appliesto"+TableName),false);
			if (!StringUtils.isEmpty(customField.getValue("rectype_name")))
				if (customField.getValue("rectype_name").equals(tableName))
					appliesTo = true;

			// With a matched subtype, the body flag for transactionTypes[searchIndex] alone
			// decides; otherwise a non-empty body flag for the table replaces the earlier result.
			if (searchIndex > -1)
				appliesTo = StringUtils.toBoolean(customField.getValue("body"+transactionTypes[searchIndex]),false);
			else if (!StringUtils.isEmpty(customField.getValue("body"+TableName)))
				appliesTo = StringUtils.toBoolean(customField.getValue("body"+TableName),false);
				
			// item custom fields are always added
			if (appliesTo || (CustomizationType.equals("itemCustomField")))
			{
				ColumnDescriptor cd = new ColumnDescriptor();
				cd.internalId = customField.getValue("record_internalid");
				cd.scriptId = customField.getValue("scriptid");
				// The internal id also becomes searchColumn and criteriaColumnName through
				// setCustomFieldDefaults.
				cd.internalName = customField.getValue("record_internalid");
				cd.name = StringUtils.cleanLabel(customField.getValue("label")); 
				if (UseSimpleNames) cd.name = StringUtils.toSimpleName(cd.name);
				cd.internalType = customField.getValue("fieldtype");
				setCustomFieldDefaults(cd);
			}
		}
	}

	/**
	 * Fields come from the fetched record type in element 0, and the count of the internalid list
	 * bounds the loop; the scriptid, label and fieldtype lists are read at the same index.
	 */
	private void addCustomRecordFields() throws SearchException {
		boolean UseSimpleNames = false;
		if (!StringUtils.isEmpty(connectionSettings.getValue("usesimplenames"))) UseSimpleNames = StringUtils.toBoolean(connectionSettings.getValue("usesimplenames"),false);
		ItemFields recordType = (ItemFields) resultRecords.elementAt(0);
		
		int fieldCount = recordType.count("customfieldlist_customfield_internalid");
		for (int i = 0; i < fieldCount; i++) {
			
			ColumnDescriptor cd = new ColumnDescriptor();
			cd.scriptId = recordType.getValueAt("customfieldlist_customfield_scriptid", i);
			cd.internalId = recordType.getValueAt("customfieldlist_customfield_internalid", i);
			// Later API years address custom record fields by script id, earlier ones by internal
			// id, e.g. version "2014_2" gives apiYear 2014 and so the scriptid.
			if (apiYear > 2013)
				cd.internalName = recordType.getValueAt("customfieldlist_customfield_scriptid", i);
			else
				cd.internalName = recordType.getValueAt("customfieldlist_customfield_internalid", i);
			cd.name = recordType.getValueAt("customfieldlist_customfield_label", i);
			if (UseSimpleNames) cd.name = StringUtils.toSimpleName(cd.name);
			cd.internalType = recordType.getValueAt("customfieldlist_customfield_fieldtype", i);
			setCustomFieldDefaults(cd);
		}
	}

	/**
	 * Sets the flags shared by every custom field column and derives its data, criteria and select
	 * types from the field type before inserting it into columns; _help, _inlineHTML,
	 * _integerNumber and _multipleSelect return before any insertion, so those fields are not
	 * reported.
	 */
	private void setCustomFieldDefaults(ColumnDescriptor cd) {
			cd.isKey = false;
			cd.isCustom = true;
			cd.isNullable = true;
			cd.isReadOnly = false;
			cd.searchColumn = cd.internalName;
			cd.criteriaColumnName = cd.internalName;

			if (cd.internalType.equals("_help") || cd.internalType.equals("_inlineHTML") || cd.internalType.equals("_integerNumber")) {
				return; //help, inline html and integer columns are not reported
			} else if (cd.internalType.equals("_multipleSelect")) {
				return;
			} else if (cd.internalType.equals("_datetime") || cd.internalType.equals("_date")
					|| cd.internalType.equals("_timeOfDay")) {
				// _timeOfDay is reported as datetime and _date as date.
				if (cd.internalType.equals("_datetime"))
					cd.systemDataType = "datetime";
				else if (cd.internalType.equals("_date"))
					cd.systemDataType = "date";
				else if (cd.internalType.equals("_timeOfDay"))
					cd.systemDataType = "datetime";
				cd.criteriaType = "SearchDateCustomField";
				cd.selectType = "SearchColumnDateCustomField";
			} else if (cd.internalType.equals("_currency")
					|| cd.internalType.equals("_decimalNumber") || cd.internalType.equals("_percent")) {
				cd.systemDataType = "double";
				cd.criteriaType = "SearchDoubleCustomField";
				cd.selectType = "SearchColumnDoubleCustomField";
			} else if (cd.internalType.equals("_checkBox")) {
				cd.systemDataType = "boolean";
				cd.criteriaType = "SearchBooleanCustomField";
				cd.selectType = "SearchColumnBooleanCustomField";
			} else if (cd.internalType.equals("_integerNumber")) {
				cd.systemDataType = "int";
				cd.criteriaType = "SearchLongCustomField";
				cd.selectType = "SearchColumnLongCustomField";
			} else if (!cd.internalType.equals("_document") && !cd.internalType.equals("_image") && !cd.internalType.equals("_listRecord")) {
				// other strings
				cd.systemDataType = "string";
				cd.criteriaType = "SearchStringCustomField";
				cd.selectType = "SearchColumnStringCustomField";
				if (!StringUtils.isEmpty(DefaultColumnSize))
					cd.columnSize = DefaultColumnSize;
				else
					cd.columnSize = "250";				
			}
			else 
			{
				cd.systemDataType = "string";
				cd.criteriaType = "SearchMultiSelectCustomField";
				cd.selectType = "SearchColumnSelectCustomField";
				if (!StringUtils.isEmpty(DefaultAggregateSize))
					cd.columnSize = DefaultAggregateSize;
				else if (!StringUtils.isEmpty(DefaultColumnSize))
					cd.columnSize = DefaultColumnSize;
				else
					cd.columnSize = "2000";
				ColumnDescriptor internalIdColumn = new ColumnDescriptor();
				ColumnDescriptor externalIdColumn = new ColumnDescriptor();
				ColumnDescriptor typeIdColumn = new ColumnDescriptor();
				// Each companion starts from cd via copyTo and then gets suffixes, e.g. "Vendor"
				// also yields "Vendor_internalId", "Vendor_externalId" and "Vendor_typeId", whose
				// internal names end ".internalId", ".externalId" and ".typeId".
				cd.copyTo(internalIdColumn);
				cd.copyTo(externalIdColumn);
				cd.copyTo(typeIdColumn);
				internalIdColumn.name = internalIdColumn.name + "_internalId";
				internalIdColumn.internalName = internalIdColumn.internalName + ".internalId";
				externalIdColumn.name = externalIdColumn.name + "_externalId";
				externalIdColumn.internalName = externalIdColumn.internalName + ".externalId";
				typeIdColumn.name = typeIdColumn.name + "_typeId";
				typeIdColumn.internalName = typeIdColumn.internalName + ".typeId";
				this.insertSortedColumn(columns,internalIdColumn);
				this.insertSortedColumn(columns,externalIdColumn);
				this.insertSortedColumn(columns,typeIdColumn);
			}

			this.insertSortedColumn(columns,cd);			
		
	}

	/**
	 * Appends counters starting at 2 until the name is free ignoring case, e.g. with "name" taken
	 * it returns "name2", and with "name2" also taken, "name3".
	 */
	private String uniqueColumnName(Vector list, String testValue) {
		String testname = testValue;
		int n = 1;
		
		Vector names = new Vector();
		for (int i=0; i < list.size(); i++)
			names.add(((ColumnDescriptor)list.elementAt(i)).name.toLowerCase());
		
		while (names.contains(testname.toLowerCase()))
			testname = testValue + (++n);
		
		return testname;
	}
	
	//inserts the columns in ascending, case-insensitive order of name
	private void insertSortedColumn(Vector list, ColumnDescriptor column) {
		boolean inserted = false;
		for (int i = 0; i < list.size(); i++) {
			ColumnDescriptor cd = (ColumnDescriptor) list.elementAt(i);
			// On an equal name the column is renamed in place and the scan restarts, e.g.
			// inserting "Name" into [amount, name] gives "Name2", which sorts after "name" and is
			// appended.
			if (cd.name.toLowerCase().compareTo(column.name.toLowerCase()) > 0) {
				list.insertElementAt(column, i);
				inserted = true;
				break;
			} else if (cd.name.toLowerCase().compareTo(column.name.toLowerCase()) == 0)
			{
				column.name = uniqueColumnName(list,column.name);
				insertSortedColumn(list,column);
				inserted = true;
				break;
			}
		}
		// A name greater than every existing one goes at the end, as does any insert into an empty
		// list.
		if (!inserted)
			list.add(column);
	}

	/**
	 * Flags on the record type in element 0 (includeName, showId, showCreationDate,
	 * showLastModified) toggle optional columns; internalId goes to keyColumns and the rest to
	 * columns.
	 */
	private void addStandardColumns() throws SearchException {
		ItemFields recordType = (ItemFields) resultRecords.elementAt(0);

		ColumnDescriptor cd = createStringColumn("internalId", "internalId");
		cd.isKey = true;
		cd.criteriaType = "SearchMultiSelectField";
		cd.selectType = "SearchColumnSelectField";
		cd.isNullable = false;
		insertSortedColumn(keyColumns,cd);
		
		cd = createStringColumn("externalId", "externalId");
		cd.criteriaType = "SearchMultiSelectField";
		cd.selectType = "SearchColumnSelectField";
		insertSortedColumn(columns,cd);
		cd = createStringColumn("isInactive", "isInactive");
		cd.systemDataType = "boolean";
		cd.internalType = "boolean";
		cd.criteriaType = "SearchBooleanField";
		cd.selectType = "SearchColumnBooleanField";
		insertSortedColumn(columns,cd);

		if (StringUtils.toBoolean(recordType.getValue("includeName"), false)) {
			cd = createStringColumn("name", "name");
			insertSortedColumn(columns,cd);
		}
		if (StringUtils.toBoolean(recordType.getValue("showId"), false)) {
			cd = createStringColumn("id", "id");
			cd.isReadOnly = true;
			cd.systemDataType = "long";
			cd.internalType = "long";
			cd.columnSize = "";
			cd.criteriaType = "SearchLongField";
			cd.selectType = "SearchColumnLongField";
			insertSortedColumn(columns,cd);
		}

		if (StringUtils.toBoolean(recordType.getValue("showCreationDate"), false)) {
			cd = createStringColumn("created", "created");
			cd.systemDataType = "datetime";
			cd.internalType = "dateTimes";
			cd.criteriaType = "SearchDateField";
			cd.selectType = "SearchColumnDateField";
			insertSortedColumn(columns,cd);
		}
		if (StringUtils.toBoolean(recordType.getValue("showLastModified"), false)) {
			cd = createStringColumn("lastModified",	"lastModified");
			cd.systemDataType = "datetime";
			cd.internalType = "dateTimes";
			cd.criteriaType = "SearchDateField";
			cd.selectType = "SearchColumnDateField";
			insertSortedColumn(columns,cd);
		}
		// One owner column per chosen reference name, each with schema name "owner"; the lowercase
		// checks match because referenceColumnNames holds lowercased entries.
		if (referenceColumnNames.contains("name")) {
			cd = createStringColumn("owner_name", "owner");
			cd.systemDataType = "string";
			cd.internalType = "RecordRef";
			cd.criteriaType = "SearchMultiSelectField";
			cd.selectType = "SearchColumnSelectField";
			insertSortedColumn(columns,cd);
		}
		if (referenceColumnNames.contains("internalid")) {
			cd = createStringColumn("owner_internalId", "owner");
			cd.systemDataType = "string";
			cd.internalType = "RecordRef";
			cd.criteriaType = "SearchMultiSelectField";
			cd.selectType = "SearchColumnSelectField";
			insertSortedColumn(columns,cd);		
		}
			if (referenceColumnNames.contains("externalid")) {
			cd = createStringColumn("owner_externalId", "owner");
			cd.systemDataType = "string";
			cd.internalType = "RecordRef";
			cd.criteriaType = "SearchMultiSelectField";
			cd.selectType = "SearchColumnSelectField";
			insertSortedColumn(columns,cd);		
		}
			if (referenceColumnNames.contains("type")) {
			cd = createStringColumn("owner_type", "owner");
			cd.systemDataType = "string";
			cd.internalType = "RecordRef";
			cd.criteriaType = "SearchMultiSelectField";
			cd.selectType = "SearchColumnSelectField";
			insertSortedColumn(columns,cd);		
		}


	}

	/**
	 * Gives the baseline string column that callers then adjust: schema name used for internal,
	 * criteria and search names, nullable, not key, sized DefaultColumnSize or 250.
	 */
	private ColumnDescriptor createStringColumn(String columnName, String schemaColumn) {
		ColumnDescriptor column = new ColumnDescriptor();

		column.internalName = schemaColumn;
		column.name = columnName;
		column.criteriaColumnName = schemaColumn;
		column.searchColumn = schemaColumn;
		column.systemDataType = "string";
		column.criteriaType = "SearchStringField";
		column.selectType = "SearchColumnStringField";
		column.internalType = "string";
		

		if (!StringUtils.isEmpty(DefaultColumnSize))
			column.columnSize = DefaultColumnSize;
		else
			column.columnSize = "250";			
		
		column.values = "";
		column.internalId = "";
		column.isNullable = true;
		column.isKey = false;
		column.isReadOnly = false;
		column.isCustom = false;

		return column;
	}



	/**
	 * Writes one output row per descriptor in list order, setting every field and then calling
	 * pushOutput; string concatenation writes a null selectType or criteriaType as the text
	 * "null".
	 */
	private void pushColumnRows(Vector columnList) throws SearchException {
		for (int loop_index = 0; loop_index < columnList.size(); loop_index++) {
			ColumnDescriptor column = (ColumnDescriptor) columnList.elementAt(loop_index);
			// Only the displayed name is reformatted; internalcolumnname keeps the schema name.
			String columnName = toColumnName(column.name);
			context.setOutput("internalcolumnname", column.internalName);
			context.setOutput("internaltype", column.internalType);
			context.setOutput("columnname", columnName);
			context.setOutput("searchcolumn", column.searchColumn);

			context.setOutput("selecttype", "" + column.selectType);
			context.setOutput("internalid", column.internalId);
			context.setOutput("scriptid", column.scriptId);

			context.setOutput("criteriatype", "" + column.criteriaType);

			context.setOutput("values", column.values);
			context.setOutput("IsKey", "" + column.isKey);
			context.setOutput("columnsize", column.columnSize);
			context.setOutput("description", "The " + columnName + " of the " + this.tableName + ".");

			context.setOutput("isnullable", "" + column.isNullable);
			context.setOutput("isreadonly", "" + column.isReadOnly);
			context.setOutput("systemdatatype", column.systemDataType);
			context.setOutput("iscustom", "" + column.isCustom);
			context.setOutput("ishidden", "" + column.isHidden);

			context.setOutput("criteriacolumnname", column.criteriaColumnName);
			context.setOutput("maxoccurance", column.maxOccurs);

			context.pushOutput();
		}
	}

	/**
	 * With underscores, each part is capitalised and the parts are rejoined with "_", e.g.
	 * "itemList_quantity" gives "ItemList_Quantity", and an empty piece adds an extra "_"; a name
	 * without underscores only has its first letter capitalised, e.g. "externalId" gives
	 * "ExternalId".
	 */
	private String toColumnName(String columnName) {
		String result = "";
		String[] parts = StringUtils.split(columnName, "_");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (parts.length > 1) {
				if (part.length() == 0)
					result += "_";
				else if (result.length() == 0)
					result = part.substring(0, 1).toUpperCase() + part.substring(1, part.length());
				else 
					result += "_" + part.substring(0, 1).toUpperCase() + part.substring(1, part.length());
			}
		}
		if (result.equals(""))
			result = columnName.substring(0, 1).toUpperCase()
					+ columnName.substring(1, columnName.length());
		return result;
	}

	/**
	 * A new table is made on each call so mappings from another table never carry over; Account
	 * through Employee match ignoring case, TimeBill onward match exactly.
	 */
	private void selectColumnMappings(String tableName) {

		columnMappings = new Hashtable();
		//mappings for account search.
		if (tableName.equalsIgnoreCase("Account")) 
			addColumnMappings(accountColumns);
		else if (tableName.equalsIgnoreCase("Classification")) 
			addColumnMappings(classificationColumns);
		else if (tableName.equalsIgnoreCase("Department")) 
			addColumnMappings(departmentColumns);
		else if (tableName.equalsIgnoreCase("ExpenseCategory")) 
			addColumnMappings(expenseCategoryColumns);
		else if (tableName.equalsIgnoreCase("ItemRevision")) 
			addColumnMappings(itemRevisionColumns);
		else if (tableName.equalsIgnoreCase("Location")) 
			addColumnMappings(locationColumns);
		else if (tableName.equalsIgnoreCase("RevRecTemplate")) 
			addColumnMappings(revRecTemplateColumns);
		else if (tableName.equalsIgnoreCase("Subsidiary")) 
			addColumnMappings(subsidiaryColumns);
		else if (tableName.equalsIgnoreCase("Message")) 
			addColumnMappings(messageColumns);
		else if (tableName.equalsIgnoreCase("Employee")) 
			addColumnMappings(employeeColumns);
		else if (tableName.equals("TimeBill")) 
			addColumnMappings(timeBillColumns);
		else if (tableName.equals("File")) 
			addColumnMappings(fileColumns);
		else if (tableName.equals("Folder")) 
			addColumnMappings(folderColumns);
		else if (tableName.equals("Campaign")) 
			addColumnMappings(campaignColumns);
		else if (tableName.equals("Job")) 
			addColumnMappings(jobColumns);
		else if (tableName.equals("Opportunity")) 
			addColumnMappings(opportunityColumns);
		else if (tableName.equals("CalendarEvent")) 
			addColumnMappings(calendarEventColumns);
		else if (tableName.equals("Issues")) 
			addColumnMappings(issuesColumns);
		else if (tableName.equals("Solution")) 
			addColumnMappings(solutionColumns);
		else if (tableName.equals("SiteCategory")) 
			addColumnMappings(siteCategoryColumns);
	}
	
			
	/**
	 * Steps through the array five entries at a time and keys each descriptor by the first entry
	 * of the group; a repeated key replaces the earlier entry in the Hashtable.
	 */
	private void addColumnMappings(String[] colList) {
		for (int i=0; i < colList.length; i=i+5)
		{
			ColumnDescriptor cd = new ColumnDescriptor();
			cd.criteriaColumnName = colList[i+1];
			cd.searchColumn = colList[i+2];
			cd.criteriaType = colList[i+3];
			cd.selectType = colList[i+4];
			columnMappings.put(colList[i+0],cd);
		}
	}
	
}
