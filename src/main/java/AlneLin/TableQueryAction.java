package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * TableQueryAction deletes the rows selected by the request from a table.
 * Tables without a list name are addressed through base record references;
 * tables with a list name are handled by a list command built from the
 * table's fields. When the useasyncservices connection property is enabled,
 * the asynchronous variant of the command is used and the job is recorded
 * instead of the returned records.
 * </p>
 * */
public class TableQueryAction extends AbstractMetadataHandler implements
		RecordResultSink, ColumnMetadataSource
{
	private RequestContext2 requestContext;

	public String getSourceName()
	{
		return "";
	}

	/**
	 * Executes this action for the given request.
	 */
	public void execute(RequestContext2 context) throws SearchException
	{
		// Kept so updateRecordRefs can set attributes and push rows on the request's context.
		requestContext = context;
		initialize(context);

		RecordResultSink command = new DeleteListRequest();

		LanguageService languageService = (LanguageService) context
				.getService("language.service");

		ItemFields tableInfo;

		// Retrieve the query command
		ItemFields queryCommand = languageService
				.getTemplate("_query");

		String tableString = context.getInput("table");

		requestParams.setValue("tablename",
				// Value is table name
				tableString);

		requestParams.setValue("connectionobject",
				// Value is the connection object
				ConnectionUtil.getConnection(context));

		// Read the information for the required table
		results.clear();
		context.execute(new TableSearchRequest(),
				requestParams, this);

		// Exactly one table must match; none or several stops the action before anything is
		// deleted.
		if (results.size() == 0)
		{
			throw new InvalidCriteriaException(
					"Unable to find a table that matches "
							+ tableString + ".");
		}
		else if (results.size() > 1)
		{
			throw new InvalidCriteriaException(
					"Only one table was requested yet information"
							+ " for multiple tables was returned when looking for "
							+ tableString + ".");
		}
		else
		{
			// Retrieve the current row
			tableInfo = (ItemFields) results.elementAt(0);
		}

		String tableName = tableInfo.getValue("tablename");

		// Passes true as the fallback, so a table whose hidden flag is missing or unreadable is
		// treated as hidden.
		if (StringUtils.toBoolean(tableInfo.getValue("ishidden"), true))
		{
			throw new InvalidCriteriaException("The table [" + tableName
					+ "] is currently marked as hidden. "
					+ "Please try setting the IncludeChildTables connection property to True.");
		}

		boolean customTable = StringUtils.toBoolean(
				tableInfo.getValue("iscustomtable"), false);

		String customTableInternalId = "";
		if (customTable)
		{
			// results still holds the single table row, so this is tableInfo's internal ID. It
			// must be read before results is cleared below.
			customTableInternalId = (((ItemFields) results
					.elementAt(0))).getValue("internalid");
		}

		requestParams.setValue(
				"query:table",
				// This is a table name!
				tableName);

		// results is refilled by the select query or the column search, so it is cleared first.
		results.clear();
		Vector rowsToDelete = new Vector();

		ItemFields tableFieldValues = this.context.getCurrentItem();

		StringUtils.copyInto(
				this.context.getInputs(), tableFieldValues,
				false);

		// Without a DELETESELECT query, the request's own values, merged with its parameters, form
		// the one row to delete.
		if (StringUtils.isEmpty(queryCommand
				.getValue("DELETESELECT")))
		{
			rowsToDelete.add(tableFieldValues);
		}
		else
		{
			// Run the select query and use its rows.
			rowsToDelete = queryTable(this,
					queryCommand.getValue("DELETESELECT"));
		}

		requestParams
				.setValue("limit",
				// Value is the limit
						queryCommand.getValue("limit"));

		String namespaceUri = tableInfo
				.getValue("namespaceuri");

		// Tables with a list name use the list command
		if (!StringUtils.isEmpty(tableInfo
				.getValue("listname")))
		{
			command = new UpdateListRequest();
		}

		Vector records = new Vector();

		// Only tables without a list name reach this branch, because those with one switched to
		// UpdateListRequest above.
		if (command instanceof DeleteListRequest)
		{

			// Instantiate a vector to contain all base reference elements.
			Vector baseRefs = new Vector();

			if (customTable)
			{
				// Custom records are referenced by the table's internal ID as typeId instead of a
				// record type name.
				for (int ci = 0; ci < rowsToDelete.size(); ci++)
				{
					String internalID = ((ItemFields) rowsToDelete
							.elementAt(ci)).getValue("internalid");

					baseRefs.add(String
							.format("    <platformMsgs:baseRef internalId=\"%1$s\" typeId=\"%2$s\" xsi:type=\"platformCore:CustomRecordRef\"/>",
									internalID, customTableInternalId));
				}
			}
			else
			{
				// The record type is the table name with a lower-case first letter
				tableName = tableInfo.getValue("tablename");
				// For example "Customer" becomes "customer"; an empty table name makes substring
				// throw.
				tableName = tableName.substring(0, 1).toLowerCase()
						+ tableName.substring(1);

				String templateString = "    <platformMsgs:baseRef internalId=\"%1$s\" type=\"%2$s\" xsi:type=\"platformCore:RecordRef\"/>";

				for (int ci = 0; ci < rowsToDelete.size(); ci++)
				{
					String internalID = ((ItemFields) rowsToDelete
							.elementAt(ci)).getValue("internalid");

					String baseRef = String.format(templateString,
							internalID, tableName);

					baseRefs.add(baseRef);
				}
			}

			records = baseRefs;
		}
		else if (command instanceof UpdateListRequest)
		{
			String columnList = "";

			requestParams.setValue(
					"query:table",
					// This is a table name!
					tableName);

			// Retrieve the fields of the current table.
			results.clear();

			context
					.execute(new SearchTableMetadataLoader(),
							requestParams, this);

			Vector fields = new Vector();

			for (int i = 0; i < results.size(); i++)
			{
				fields.add(results.elementAt(i));
			}

			String lookupReferenceType = tableName;

			// Tables with a list name are looked up by the part
			// of the table name before the first underscore.
			if (!StringUtils.isEmpty(tableInfo
					.getValue("listname")))
			{
				String listName = tableInfo.getValue("listname");

				requestParams.setValue("listnames", listName);

				// For example "invoice_item" gives "invoice"; a name with no underscore makes
				// indexOf return -1 and substring throw.
				lookupReferenceType = tableName.substring(
						0, tableName.indexOf("_"));
			}

			MetadataNode recordDefinition = findRecordDefinition(lookupReferenceType);

			Vector aggregateRecords = new Vector();

			Vector listColumns = new Vector();

			Vector internalIds = new Vector();

			Hashtable listIdsById = new Hashtable();

			// Group the list IDs of the rows by their internal ID
			for (int i = 0; i < rowsToDelete
					.size(); i++)
			{
				// Rows sharing an internal ID collect their list IDs in one vector. internalIds
				// keeps each internal ID once, in first-seen order.
				if (!listIdsById
						.containsKey(((ItemFields) rowsToDelete
										.elementAt(i))
								.getValue("internalid")))
				{
					internalIds.add(((ItemFields) rowsToDelete
							.elementAt(i)).getValue("internalid"));

					Vector rows = new Vector();
					rows.add(((ItemFields) rowsToDelete
							.elementAt(i)).getValue("listid"));
					listIdsById.put(((ItemFields) rowsToDelete
							.elementAt(i)).getValue("internalid"), rows);
				}
				else
				{
					((Vector) listIdsById.get(((ItemFields) rowsToDelete
									.elementAt(i))
							.getValue("internalid"))).add(((ItemFields) rowsToDelete
									.elementAt(i))
							.getValue("listid"));
				}
			}

			Hashtable parentRecords = loadAggregateRecords(fields,
					recordDefinition,
					tableInfo.getValue("tablename"), internalIds,
					listColumns, this);

			filterChildLists(
					parentRecords, listIdsById,
					listColumns);

			// Hashtable enumeration order is unspecified, so aggregateRecords need not follow the
			// order of internalIds.
			Enumeration keys = parentRecords.keys();
			while (keys.hasMoreElements())
			{
				aggregateRecords.add(parentRecords
						.get((String) keys.nextElement()));
			}

			records = buildAddRecords(fields,
					recordDefinition, aggregateRecords, lookupReferenceType, namespaceUri,
					"", "");
		}

		boolean asyncEnabled = false;

		// A missing or empty setting leaves the synchronous commands in use.
		if (!StringUtils.isEmpty(connectionSettings.getValue(
				"useasyncservices")))
		{
			asyncEnabled = StringUtils.toBoolean(
					connectionSettings
							.getValue("useasyncservices"),
					// Default to false
					false);
		}

		// The asynchronous switch applies only to the single-row path. Rows from DELETESELECT
		// always go through executeBulkOperation.
		if (StringUtils.isEmpty(queryCommand
				.getValue("DELETESELECT")))
		{
			// Use the asynchronous variant of the command
			if (asyncEnabled)
			{
				if (command instanceof DeleteListRequest)
				{
					command = new DeleteListAsyncRequest();
				}
				else if (command instanceof UpdateListRequest)
				{
					command = new UpdateListAsyncRequest();
				}
			}

			// Only the first built record is sent; this path started from the single request row.
			requestParams
					.setValue("record#",
							(String) records.elementAt(0));

			// Invoke the operation on the server now.
			results.clear();

			this.execute(command, context, requestParams, this);

			// An asynchronous call records the job, so returned records are not copied onto the
			// output item.
			if (asyncEnabled)
			{
				recordJobInfo(tableName, true);
			}
			else
			{
				updateRecordRefs();
			}
		}
		else
		{
			executeBulkOperation(tableName, command,
					records, this, queryCommand.getValue("DELETESELECT"), true);
		}
	}

	/**
	 * For each internal ID, clears the listed fields of its record at the
	 * positions given by its list IDs, offset by the entries already handled.
	 */
	private void filterChildLists(Hashtable recordsById,
			Hashtable listIdsById, Vector listColumns)
			throws SearchException
	{
		Enumeration keys = listIdsById.keys();

		while (keys.hasMoreElements())
		{
			String internalId = (String) keys.nextElement();

			Vector listIds = (Vector) listIdsById.get(internalId);

			// Every internal ID in listIdsById is expected to have a record in recordsById.
			ItemFields record = (ItemFields) recordsById.get(internalId);

			for (int i = 0; i < listIds.size(); i++)
			{
				String listId = (String) listIds.elementAt(i);

				String[] fieldNames = record.getNames();

				// Each list ID becomes a zero-based position, less one for every list ID already
				// handled on this record. IDs "3" then "5" clear positions 2 and 3.
				int listIndex = StringUtils.parseInt(listId);

				for (int rfi = 0; rfi < fieldNames.length; rfi++)
				{
					// Field names are lower-cased before the lookup, so entries in listColumns
					// must be lower case to match.
					if (listColumns.contains(fieldNames[rfi].toLowerCase()))
					{
						record.setValueAt(fieldNames[rfi], null,
								listIndex - i - 1);
					}
				}
			}
		}
	}

	/**
	 * Copies each returned record onto the output item and pushes it,
	 * together with the returned internal ID when there is one.
	 */
	private void updateRecordRefs() throws SearchException
	{
		// Each returned record in turn replaces the output item's content and is pushed as its
		// own row.
		for (int i = 0; i < results.size(); i++)
		{
			ItemFields currentRow = (ItemFields) results.elementAt(i);

			ItemFields targetRecord = ((RecordItem) currentRow)
					.getRecord();

			((RecordItem) context.getOutputItem())
					.getRecord().setData(targetRecord.getData());

			// The attribute is set only when an internal ID came back; otherwise the value from an
			// earlier row stays.
			if (!StringUtils.isEmpty(currentRow.getValue("baseref_internalid")))
			{
				requestContext.setOutput("netsuite:internalid",
						currentRow.getValue("baseref_internalid"));
			}

			requestContext.pushOutput();
		}
	}

	/**
	 * Adds a row to the end of the internal results.
	 */
	public void addRecord(ItemFields row) throws SearchException
	{
		// Request executors call back here, which is how results is filled between the clear calls
		// in execute.
		this.results.add(row);
	}
}
