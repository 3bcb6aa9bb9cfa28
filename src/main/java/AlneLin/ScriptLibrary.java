/*
 * Serves script markup by file name for a connector. A static block builds a shared table of
 * connectors, here holding one, keyed by upper-cased connector name; each inner table maps
 * upper-cased script file names to full script markup. forConnector or getDefault returns a
 * ScriptLibrary pointing at the matching inner table, or at a fresh empty one when the connector
 * is unknown. getScript, hasScript and listScriptNames then read that table, and lookups ignore
 * case. Class initialization runs the static block before any of these methods can be used.
 */
package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScriptLibrary {
	/**
	 * The outer key is an upper-cased connector name and the inner key an upper-cased script file
	 * name ending in RSD or RSB. The value is the script text, filled once during class
	 * initialization; no method here changes it afterwards.
	 */
	private static Hashtable<String, Hashtable<String, String>> connectorScripts;
	/**
	 * The table this instance reads. After forConnector it is the very Hashtable held in
	 * connectorScripts, not a copy, so every library for one connector shares it.
	 */
	private Hashtable<String, String> scripts;

	static {
		connectorScripts = new Hashtable();
		
		// The inner table is registered before it is filled; because the outer map holds the
		// reference, the later puts are visible through it. The connector name is upper-cased to
		// match the upper-cased lookup in forConnector.
		Hashtable<String, String> netsuite = new Hashtable();
		connectorScripts.put("NetSuite".toUpperCase(), netsuite);
		// ENUMERATIONVALUES has a single GET block that calls the enumeration operation and pushes
		// each result row as returned, with no attribute remapping. Keys are written in upper case
		// because getScript upper-cases the requested name before looking it up; a key containing
		// a lower-case letter could never be found.
		netsuite.put("ENUMERATIONVALUES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "\t<rsb:info title=\"EnumerationValues\" description=\"Retrieves enumeration values for a given table. Will only return values if the TableName is specified. Only available for native tables within NetSuite and not Custom tables.\">"
			+ "    <attr name=\"ColumnName\"        iskey=\"true\" xs:type=\"string\" desc=\"The InternalId of the role.\"/>"
			+ "    <attr name=\"TableName\"         xs:type=\"string\" desc=\"The name of the table to retrieve enumeration value information from.\"/>"
			+ "    <attr name=\"Values\"            xs:type=\"string\" desc=\"The available values for the enumeration column.\"/>"

			+ "\t</rsb:info>"
			+ "\t\t "
			+ " <rsb:script method=\"GET\">"

			+ "    <rsb:call op=\"netsuiteadoEnumerationValues\">"
			+ "      <rsb:push />"
			+ "    </rsb:call>"
			+ "  </rsb:script>"
			+ "\t</rsb:script>");

		// MYROLES sets operationname before calling the generic execute operation, a pattern
		// several later entries repeat. Inside the call, each output row's underscore-named fields
		// are copied into toout under the declared attr names and pushed. toout is then unset so
		// no value carries into the next row.
		netsuite.put("MYROLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "\t<rsb:info title=\"MyRoles\" description=\"Returns the roles available for the authenticated user. This may include information for additional accounts the user is authorized to access.\">"
			+ "    <attr name=\"AccountId\"         iskey=\"true\" xs:type=\"string\" desc=\"The account the role is associated with.\"/>"
			+ "    <attr name=\"RoleId\"            iskey=\"true\" xs:type=\"string\" desc=\"The InternalId of the role.\"/>"
			+ "    <attr name=\"AccountName\"       xs:type=\"string\" desc=\"The name of the account.\"/>"
			+ "    <attr name=\"RoleName\"          xs:type=\"string\" desc=\"The name of the role.\"/>"

			+ "\t</rsb:info>"
			+ "\t\t "
			+ " <rsb:script method=\"GET\">"

			+ "    <rsb:set attr=\"operationname\" value=\"netsuiteGetRoles\"/>"
			+ "    "
			+ "    <rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "      <rsb:set attr=\"toout.AccountId\" value=\"[out.Account_InternalId]\"/>"
			+ "      <rsb:set attr=\"toout.RoleId\" value=\"[out.Role_InternalId]\"/>"
			+ "      <rsb:set attr=\"toout.AccountName\" value=\"[out.Account_Name]\"/>"
			+ "      <rsb:set attr=\"toout.RoleName\" value=\"[out.Role_Name]\"/>"
			+ "      <rsb:push item=\"toout\" />"
			+ "      <rsb:unset item=\"toout\"/>"
			+ "    </rsb:call>"
			+ "  </rsb:script>"
			+ "\t</rsb:script>");

		// SAVEDSEARCHES wraps its call in rsb:check on _input.SearchType, so without a SearchType
		// in the input nothing is called and no rows come back. The input SearchType is echoed
		// into each pushed row beside the id and name.
		netsuite.put("SAVEDSEARCHES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "\t<rsb:info title=\"SavedSearches\" description=\"Returns the saved searches in NetSuite. A SearchType must be specified in order to retrieve saved searches.\">"
			+ "    <attr name=\"InternalId\" iskey=\"true\" xs:type=\"string\" desc=\"The InternalId of the saved search.\"/>"
			+ "    <attr name=\"Name\"       xs:type=\"string\" desc=\"The name of the saved search.\"/>"
			+ "    <attr name=\"SearchType\" xs:type=\"string\" desc=\"The type of search. This value must be specified when retrieving data.\"  values=\"account,accountingPeriod,appDefinition,appPackage,assemblyItem,bin,budget,calendarEvent,campaign,classification,contact,customer,customerMessage,customRecord,department,employee,entityGroup,file,folder,giftCertificate,groupMember,inventoryNumber,item,issue,job,location,lotNumberedAssemblyItem,manufacturingCostTemplate,manufacturingOperationTask,manufacturingRouting,message,nexus,note,opportunity,otherNameCategory,partner,phoneCall,priceLevel,pricingGroup,projectTask,promotionCode,revRecSchedule,revRecTemplate,salesRole,serializedAssemblyItem,solution,siteCategory,subsidiary,supportCase,task,timeBill,topic,transaction,vendor\"/>"

			+ "\t</rsb:info>"
			+ "\t\t "
			+ " <rsb:script method=\"GET\">"

			+ "    <rsb:check attr=\"_input.SearchType\">"
			+ "          <rsb:set attr=\"operationname\" value=\"netsuiteGetSavedSearch\"/>"
			+ "            <rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "        <rsb:set attr=\"toout.internalid\" value=\"[out.recordref_internalid]\"/>"
			+ "        <rsb:set attr=\"toout.Name\" value=\"[out.Name]\"/>"
			+ "        <rsb:set attr=\"toout.SearchType\" value=\"[_input.SearchType]\"/>"
			+ "        <rsb:push item=\"toout\" />"
			+ "        <rsb:unset attr=\"toout\"/>"
			+ "      </rsb:call>"
			+ "        </rsb:check>"
			+ "        </rsb:script>"
			+ "\t</rsb:script>");
		
		// SYS_CONNECT has no method-specific block and pushes nothing; it only runs the execute
		// call with the server-time operation name.
		netsuite.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">"
			+ "  </rsb:info>"
			+ "  <rsb:set attr=\"operationname\" value=\"netsuiteGetServerTime\"/>"
			+ "  \t<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "\t\t\t</rsb:call>"
			+ "</rsb:script>");

		// SYS_DATA is the only entry with more than one method block. GET copies Table into item,
		// along with SavedSearchId and the aggregates flag, each defaulted to empty text by
		// def(''). It adds rows@next inside a check on that attribute, then selects with item as
		// input. POST, MERGE, GETDELETED and DELETE pass _input straight through, then map every
		// output field under a namespace prefix into data before pushing.
		netsuite.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "  <rsb:info title=\"Sys_Data\" description=\"This is a system table that provides data from the specified SharePoint list. Normally you do not use this table directly. It is used when you access data from custom lists.\">"
			+ "    <input name=\"*\" desc=\"Input varies depending on the table.\" />"
			+ "    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />"
			+ "    <input name=\"SavedSearchId\" desc=\"Specifies the InternalId of the saved search. This is an alternative to supplying the criteria directly in the query. The search can instead be saved on NetSuite's end to perform more complicated operations than those available in the Web API.\" />"
			+ "    <input name=\"PushExactNetSuiteAggregates\" desc=\"This config will enforce that all aggregates returned will be the exact responses returned by NetSuite. Useful for troubleshooting.\" />"
			+ "  </rsb:info>"
			+ "  "
			+ "  <rsb:script method=\"GET\">"
			+ "    <rsb:set attr=\"item.Table\" value=\"[_input.Table]\"/>"
			+ "    <rsb:set attr=\"item.SavedSearchId\" value=\"[_input.SavedSearchId | def('')]\"/>"
			+ "    <rsb:set attr=\"item.PushExactNetSuiteAggregates\" value=\"[_input.PushExactNetSuiteAggregates | def('')]\"/>"
			+ "    <rsb:check attr=\"rows@next\">"
			+ "      <rsb:set attr=\"item.rows@next\" value=\"[_input.rows@next]\"/>"
			+ "    </rsb:check>"
			+ "    <rsb:call op=\"netsuiteadoSelect\" input=\"item\">"
			+ "      <rsb:push/>"
			+ "    </rsb:call>"
			+ "  </rsb:script>"
			+ ""
			+ "  <rsb:script method=\"POST\">"
			+ "    <rsb:call op=\"netsuiteadoInsert\" input=\"_input\" output=\"outi\">"
			+ "      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"
			+ "      <rsb:push item=data />"
			+ "    </rsb:call>"
			+ "  </rsb:script>"
			+ ""
			+ "  <rsb:script method=\"MERGE\">"
			+ "    <rsb:call op=\"netsuiteadoUpdate\" input=\"_input\" output=\"outi\">"
			+ "      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"
			+ "      <rsb:push item=data />"
			+ "    </rsb:call>"
			+ "  </rsb:script>"
			+ ""
			+ "  <rsb:script method=\"GETDELETED\">"
			+ "    <rsb:call op=\"netsuiteadoGetDeleted\" input=\"_input\" output=\"outi\">"
			+ "      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"
			+ "      <rsb:push item=data />"
			+ "    </rsb:call>"
			+ "  </rsb:script>"
			+ "  "
			+ "  <rsb:script method=\"DELETE\">"
			+ "    <rsb:call op=\"netsuiteadoDelete\" input=\"_input\" output=\"outi\">"
			+ "      <rsb:map from=\"outi\" to=\"data\" map=\"* = netsuite:*\" />"
			+ "      <rsb:push item=data />"
			+ "    </rsb:call>"
			+ "  </rsb:script>" + "</rsb:script>");

		// SYS_DISCONNECT calls a logout operation directly instead of setting operationname and
		// going through the generic execute call.
		netsuite.put("SYS_DISCONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "  <rsb:info title=\"Sys_Disconnect\" description=\"This is a system table that allows you to disconnect a connection.\">"
			+ "  </rsb:info>"
			+ "  \t<rsb:call op=\"netsuiteadoExecuteLogout\" output=\"out\">"
			+ "\t\t\t</rsb:call>"
			+ "</rsb:script>");
	
		// SYS_TABLECOLUMNS declares six column attrs, three typed boolean, plus TableName as its
		// one input, and pushes the column listing as returned.
		netsuite.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "  <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table that lists the metadata of the table columns.\">"
			+ "    <attr name=\"ColumnName\" desc=\"The name of the column.\" />"
			+ "    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />"
			+ "    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />"
			+ "    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />"
			+ "    <attr name=\"IsNullable\" desc=\"Whether or not the column is nullable.\" xs:type=\"boolean\" />"
			+ "    <attr name=\"Description\" desc=\"The description of the column.\" />"
			+ "    <input name=\"TableName\" desc=\"The name of the table to describe.\" />"
			+ "  </rsb:info>"
			+ "  "
			+ "  <rsb:call op=\"netsuiteadoListColumns\">"
			+ "    <rsb:push/>"
			+ "   </rsb:call>"
			+ "</rsb:script>");

		// SYS_TABLES declares five attrs, only TableName with a description, and pushes each
		// table-listing row from the output named otables.
		netsuite.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "  <rsb:info title=\"Sys_Tables\" description=\"This is a system table that provides a list of tables.\">"
			+ "  <attr name=\"Id\" />"
			+ "  <attr name=\"SchemaName\" />"
			+ "  <attr name=\"CatalogName\" />"
			+ "  <attr name=\"Type\" />"
			+ "  <attr name=\"TableName\" desc=\"The name of the table.\" />"
			+ "  </rsb:info>"
			+ "      <rsb:call op=\"netsuiteadoListTables\" output=\"otables\" in=\"_input\">"
			+ "        <rsb:push item=\"otables\"/>"
			+ "      </rsb:call>"
			+ "    </rsb:script>");

		// SYS_VIEWS holds only its rsb:info block, declaring a TableName attr with an empty
		// default.
		netsuite.put("SYS_VIEWS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + "    <rsb:info title=\"Sys_Views\" description=\"This is a system table that provides a list of views.\">" + "    <attr name=\"TableName\" desc=\"The name of the table to filter.\" default=\"\" />" + "  </rsb:info>" + "</rsb:script>");
		
		// The RSB entries from here on describe operations: they list outputs and, except
		// GETROLES, inputs, instead of attr columns. CHECKJOBSTATUS passes each status field
		// through def(''), so a field missing from the reply becomes empty text in the pushed row.
		// estremainingduration is renamed to EstimatedRemainingTime.
		netsuite.put("CHECKJOBSTATUS.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "\t<rsb:info title=\"CheckJobStatus\" description=\"Returns the status of a given job.\">"
			+ "     <input name=\"JobId\" desc=\"The id of the job to retrieve the status for.\"/>"
			+ "       <output name=\"Status\"                   desc=\"The current status of the job.\"/>"
			+ "     <output name=\"TotalRecords\"             desc=\"The total number of records affected.\"/>"
			+ "     <output name=\"PercentCompleted\"         desc=\"The percent of the job completed.\"/>"
			+ "     <output name=\"JobId\"                    desc=\"The Id of the job checked.\"/>"
			+ "     <output name=\"EstimatedRemainingTime\"   desc=\"The estimated amount of time remaining for the job to finish executing.\"/>"
			+ "\t</rsb:info>"
			+ "\t\t  <rsb:set attr=\"operationname\" value=\"netsuiteCheckAsyncStatus\"/>"
			+ "  \t<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "    <rsb:set attr=\"toout.Status\" value=\"[out.status | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.TotalRecords\" value=\"[out.TotalRecords | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.PercentCompleted\" value=\"[out.PercentCompleted | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.JobId\" value=\"[out.JobId | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.EstimatedRemainingTime\" value=\"[out.estremainingduration | def('')]\"/>"
			+ "\t\t<rsb:push item=toout />"
			+ "    <rsb:unset item=\"toout\"/>"
			+ "\t</rsb:call>"
			+ "\t</rsb:script>");

		// CREATESAVEDSEARCHSCHEMA calls a dedicated schema operation rather than the generic
		// execute one and pushes its output item unchanged. SavedSearch, SavedSearchId and
		// SearchType are marked required, and ResultsToSample declares a default of 50.
		netsuite.put("CREATESAVEDSEARCHSCHEMA.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "      <rsb:info  title=\"CreateSavedSearchSchema\"    desc='Creates the schema for the table specified. Saves the schema at the location set by the Location connection property.'>"
			+ "      <input name='SavedSearch'                   desc='The name of the saved search. This will be the name of the resulting table.'  required='true'/>"
			+ "      <input name='SavedSearchId'                 desc='The InternalId of the saved search.' required='true'/>"
			+ "      <input name='SavedSearchDescription'        desc='An optional description of the saved search.'/>"
			+ "      <input name='SearchType'                    desc='The type of search being used.' required='true' values='Account,AccountingPeriod,AppDefinition,AppPackage,AssemblyItem,Bin,Budget,CalendarEvent,Campaign,Classification,Contact,Customer,CustomerMessage,CustomRecord,Department,Employee,EntityGroup,File,Folder,GiftCertificate,GroupMember,InventoryNumber,Item,Issue,Job,Location,LotNumberedAssemblyItem,ManufacturingCostTemplate,ManufacturingOperationTask,ManufacturingRouting,Message,Nexus,Note,Opportunity,OtherNameCategory,Partner,PhoneCall,PriceLevel,PricingGroup,ProjectTask,PromotionCode,RevRecSchedule,RevRecTemplate,SalesRole,SerializedAssemblyItem,Solution,SiteCategory,Subsidiary,SupportCase,Task,TimeBill,Topic,Transaction,Vendor'/>"
			+ "      <input name='ResultsToSample'               desc='An integer designating the number of results to sample.' default='50'/>"
			+ "      <output name='Result'                       desc='Returns Success or Failure.'/>"
			+ "      <output name='SchemaFile'                   desc='The generated schema file.'/>"
			+ "      <output name='Columns'                      desc='The number of columns found.'/>"
			+ "    </rsb:info>"
			+ "\t\t  "
			+ "\t<rsb:call op=\"netsuiteadoCreateSavedSearchSchema\" output=\"out\">"
			+ "    \t\t<rsb:push item=out />"
			+ "\t\t\t</rsb:call>"
			+ "\t</rsb:script>");

		// GETJOBRESULTS flattens nested reply fields such as status_statusdetail_message into
		// output names such as StatusMessage, each defaulting to empty text.
		netsuite.put("GETJOBRESULTS.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "\t<rsb:info title=\"GetJobResults\" description=\"Returns results for a job that was executed in NetSuite.\">"
			+ "     <input name=\"JobId\" desc=\"The id of the job to get results for.\"/>"
			+ "       <output name=\"InternalId\"      desc=\"The internalid of the affected record.\"/>"
			+ "     <output name=\"Type\"            desc=\"The type of affected record.\"/>"
			+ "     <output name=\"IsSuccess\"       desc=\"Whether or not the operation was successful.\"/>"
			+ "     <output name=\"StatusType\"      desc=\"The type of status returned. May be empty if the operation was successful.\"/>"
			+ "     <output name=\"StatusMessage\"   desc=\"The message of the returned status. May be empty if the operation was successful.\"/>"
			+ "     <output name=\"StatusCode\"      desc=\"The returned status code. May be empty if the operation was successful.\"/>"
			+ "\t</rsb:info>"
			+ "\t\t  <rsb:set attr=\"operationname\" value=\"netsuiteGetAsyncResults\"/>"
			+ "  \t<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "    <rsb:set attr=\"toout.InternalId\" value=\"[out.baseref_InternalId | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.Type\" value=\"[out.baseref_Type | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.IsSuccess\" value=\"[out.status_issuccess | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.StatusType\" value=\"[out.status_statusdetail_type | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.StatusMessage\" value=\"[out.status_statusdetail_message | def('')]\"/>"
			+ "    <rsb:set attr=\"toout.StatusCode\" value=\"[out.status_statusdetail_code | def('')]\"/>"
			+ "\t\t<rsb:push item=toout />"
			+ "\t\t\t</rsb:call>"
			+ "\t</rsb:script>");

		// GETROLES uses the same operation name as MYROLES but pushes the raw output item. Its
		// outputs therefore keep the reply's underscore names, such as Account_InternalId, and it
		// also declares three domain outputs that MYROLES does not.
		netsuite.put("GETROLES.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "\t<rsb:info title=\"GetRoles\" description=\"Returns the roles for the user specified in the connection string.\">"
			+ "     <output name=\"Account_InternalId\"   desc=\"The InternalId of the account.\"/>"
			+ "     <output name=\"Account_Name\"         desc=\"The NetSuite name of the account.\"/>"
			+ "     <output name=\"Role_InternalId\"      desc=\"The InternalId of the role.\"/>"
			+ "     <output name=\"Role_Name\"            desc=\"The NetSuite name for the role.\"/>"
			+ "     <output name=\"RestDomain\"           desc=\"The REST domain on NetSuite.\"/>"
			+ "     <output name=\"SystemDomain\"         desc=\"The system domain on NetSuite.\"/>"
			+ "     <output name=\"WebServicesDomain\"    desc=\"The Web services domain on NetSuite.\"/>"
			+ "\t</rsb:info>"
			+ "\t\t  <rsb:set attr=\"operationname\" value=\"netsuiteGetRoles\"/>"
			+ "  \t<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "    \t\t<rsb:push item=out />"
			+ "\t\t\t</rsb:call>"
			+ "\t</rsb:script>");

		// SUBMITSOAPREQUEST requires both SoapRequest and SoapAction and takes numbered
		// EntityXPath# and ExceptionXPath# lists. It pushes the execute call's output item
		// unchanged.
		netsuite.put("SUBMITSOAPREQUEST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "      <rsb:info title=\"SubmitSoapRequest\"     desc=\"Creates the schema for the tables specified. Saves the schema at the location set by the Location connection property.\">"
			+ "      <input name=\"SoapRequest\"              desc=\"The complete SOAP request. This must include the envelope, header, and body.\" required=\"true\"/>"
			+ "      <input name=\"SoapAction\"               desc=\"The SOAP action to take. For instance, search.\" required=\"true\"/>"
			+ "      <input name=\"BaseXPath\"                desc=\"An XPath for pushing globally useful information such as page size and total records. For instance, /envelope/body/searchresponse/searchresult/recordlist/record.\"/>"
			+ "      <input name=\"EntityXPath#\"             desc=\"A list of XPaths to entities that should be pushed on. For instance, /envelope/body/searchresponse/searchresult/.\"/>"
			+ "      <input name=\"ExceptionXPath#\"          desc=\"A list of XPaths to exception messages to throw if found. For instance, /envelope/body/searchresponse/searchresult/status/statusdetail.\"/>"
			+ "      <output name=\"ResponseSoap\"            desc=\"The full SOAP response. This will only return if both EntityXPath and ExceptionXPath are not input.\"/>"
			+ "      <output name=\"*\"                       desc=\"Response values may vary depending on what is contained at the EntityXPath.\"/>"
			+ "    </rsb:info>"
			+ "\t\t    <rsb:set attr=\"operationname\" value=\"netsuiteExecuteSoapRequest\"/>"
			+ "\t<rsb:call op=\"netsuiteadoExecuteOperation\" output=\"out\">"
			+ "    \t\t<rsb:push item=out />"
			+ "\t\t\t</rsb:call>"
			+ "\t</rsb:script>");
	}

	/**
	 * Private, so instances come only from forConnector and getDefault. The empty table set here
	 * is what a library for an unknown connector keeps, so its lookups return null instead of
	 * failing.
	 */
	private ScriptLibrary() {
		scripts = new Hashtable();
	}

	/**
	 * Returns the markup for a script file name, or null when the name is null, empty or not
	 * registered for this library's connector.
	 */
	public String getScript(String name) {
		String result = null;

		// Checked first so toUpperCase is never called on null, and an empty name returns null
		// without touching the table.
		if ((name == null) || (name.length() <= 0)) {
			return result;
		}

		// Upper-casing matches the upper-case keys, so sys_data.rsd becomes SYS_DATA.RSD and is
		// found, while a name without its suffix, such as SYS_DATA, is not.
		String key = name.toUpperCase();
		if (scripts.containsKey(key)) {
			result = scripts.get(key);
		}

		return result;
	}

	/**
	 * True exactly when getScript would return markup, so it follows the same null, empty and case
	 * rules.
	 */
	public boolean hasScript(String name) {
		return (getScript(name) != null);
	}

	/**
	 * Returns the upper-case keys of this library's table in Hashtable enumeration order, which is
	 * not sorted; a library for an unknown connector gives an empty array.
	 */
	public String[] listScriptNames() {
		Enumeration keys = scripts.keys();
		// The array is sized from size() before enumerating, so while the table is unchanged each
		// key fills one slot and count ends equal to the array length.
		String[] names = new String[scripts.size()];

		int count = 0;
		while (keys.hasMoreElements()) {
			names[count++] = (String) keys.nextElement();
		}

		return names;
	}

	/**
	 * Resolves the single connector registered in the static block, so the returned library holds
	 * its fourteen scripts.
	 */
	public static ScriptLibrary getDefault() throws SearchException {
		return forConnector("NetSuite");
	}

	/**
	 * A null connector throws NullPointerException from toUpperCase; any other name is
	 * upper-cased, so connector lookup ignores case.
	 */
	public static ScriptLibrary forConnector(String connector) throws SearchException {
		String key = connector.toUpperCase();

		// A new wrapper is made on every call, but for a known connector it is pointed at the
		// shared inner table, so all libraries for that connector see the same entries.
		ScriptLibrary library = new ScriptLibrary();

		// When the key is absent the constructor's empty table stays, so getScript returns null
		// and listScriptNames an empty array rather than this method failing.
		if (connectorScripts.containsKey(key)) {
			library.scripts = connectorScripts.get(key);
		}

		return library;
	}
}
