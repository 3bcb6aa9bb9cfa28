package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The Class NetsuiteSearchBuilder is responsible for calculating
 * the values needed in a Netsuite search, get, or getdeleted request,
 * and giving them to the template processor.
 */
public class NetsuiteSearchBuilder extends SearchHandler {
	
	private static int ADVANCED_SEARCH_KIND = 0;
	private static int SEARCH_KIND = 1;
	private static int BASIC_SEARCH_KIND = 2;
	private static int TRANSACTION_SEARCH_KIND = 3;
	private static int GET_ALL_KIND = 4;
	private static String CRITERIA_KEY = "NetsuiteCriteria";
	private static String COLUMNS_KEY = "NetsuiteColumns";
	private static String GET_CRITERIA_KEY = "NetsuiteGetCriteria";
	private static String GET_DELETED_START_KEY = "NetsuiteGetDeletedStart";
	private static String GET_DELETED_END_KEY = "NetsuiteGetDeletedEnd";
	private static String COUNT_KEY = "NetsuiteCount";
	private String deletedStart = null;
	private String deletedEnd = null;
	private Hashtable criteriaByName = new Hashtable();
	/**
	 *  The search record
	 */
	private ItemFields searchRecord = null;
	
	@Override
	public List<String> getSupportedFields() {
		List<String> list = super.getSupportedFields();
		list.add (CRITERIA_KEY);
		list.add (COLUMNS_KEY);
		list.add (GET_CRITERIA_KEY);
		list.add (GET_DELETED_START_KEY);
		list.add (GET_DELETED_END_KEY);
		list.add (COUNT_KEY);
		return list;
	}
	
	@Override
	public String getFieldValue(String fieldName, RequestContext3 context)
			throws SearchException {
		String resultValue = buildFieldValue (fieldName, context);
		if ((resultValue == null) || (resultValue.length() <= 0))
		{
			return super.getFieldValue(fieldName, context);
		}
		else
		{
			return resultValue;
		}
	}

	/**
	 * Builds the field value.
	 * 
	 * @param fieldName The field name
	 * @param context The RequestContext3
	 * @return The value to give to the template processor
	 * @throws SearchException Any error which occurs during the process
	 */
	private String buildFieldValue(String fieldName,
			RequestContext3 context) throws SearchException {
		List search_fields = context.fields;
		
		if (fieldName.equalsIgnoreCase(CRITERIA_KEY))
		{
			int searchKind = -1;
			String searchType = "";
			String subType = "";
			String costingMethod = "";
			boolean isCustomTable = false;
			String tableInternalID = "";
			try
			{
				// The table record is fetched once and kept for later fields on the same builder.
				if (searchRecord == null)
				{
					searchRecord = context.getTable(true);
				}
				isCustomTable = StringUtils.toBoolean(searchRecord.getValue("iscustomtable"), false);
				tableInternalID = searchRecord.getValue("internalid");
				
				String searchName = searchRecord.getValue("searchname");
				if (!StringUtils.isEmpty(searchName))
				{				
					// TransactionSearchAdvanced must be tested before SearchAdvanced, because any
					// name ending in TransactionSearchAdvanced also ends in SearchAdvanced and
					// would otherwise be classed as an advanced search. SearchBasic names do not
					// end in Search, so that check cannot catch them.
					if (searchName.endsWith("TransactionSearchAdvanced"))
					{
						searchKind = TRANSACTION_SEARCH_KIND;
					}
					else if (searchName.endsWith("SearchAdvanced"))
					{
						searchKind = ADVANCED_SEARCH_KIND;
					}
					else if (searchName.endsWith("Search"))
					{
						searchKind = SEARCH_KIND;
					}
					else if (searchName.endsWith("SearchBasic"))
					{
						searchKind = BASIC_SEARCH_KIND;
					}
					else if (searchName.equals("GetAll"))
					{
						searchKind = GET_ALL_KIND;
					}
					
					// For Item and Transaction we put extra fields in the Searchtype
					// column to distinguish them for the recordtype.
					if (searchName.equals("TransactionSearchAdvanced") || searchName.equals("ItemSearchAdvanced"))
					{					
						// Searchtype, subtype and costingmethod are only read when the table
						// defines a searchtype. Otherwise all three stay empty, and no type filter
						// is written later.
						if (!StringUtils.isEmpty(context.getTable(true).getValue("searchtype")))
						{
							searchType = searchRecord.getValue("searchtype");
							subType = searchRecord.getValue("subtype");
							costingMethod = searchRecord.getValue("costingmethod");
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new SearchException ("500", StringUtils.getMessage(e));
			}
			
			StringBuilder criteria = new StringBuilder();
			// The map is rebuilt on every criteria request, and the GetCriteria field reads
			// whatever this call leaves behind. So the criteria field must be resolved before the
			// GetCriteria field in the same request, or GetCriteria sees stale or empty criteria.
			criteriaByName = new Hashtable();
			// List of custom criteria
			Hashtable customFieldCriteria = new Hashtable();
			
			// For custom record types we need to specify the internal ID of the table type.
			if (isCustomTable)
			{
				// The internal ID of the custom table is added as an explicit criteria.
				CriteriaEntry customTypeEntry = new CriteriaEntry();
				customTypeEntry.recordType = "recType";
				customTypeEntry.type = "RecordRef";
				customTypeEntry.internalIds.add(tableInternalID);
				criteriaByName.put("rectype", customTypeEntry);
			}
			
			// All search kinds except GetAll.
			if ((searchKind > -1) && (searchKind != GET_ALL_KIND))
			{
				if ((context.statement != null) && (context.statement.getSelectStatement() != null) && (context.statement.getSelectStatement().where != null))
				{
					addCriteria (context.statement.getSelectStatement().where, criteriaByName, customFieldCriteria, context.parameters, search_fields, context.statement.getSelectStatement().expressions);
				}
				
				boolean requestMemorizedTransactions = false;
				if (!StringUtils.isEmpty(context.properties.getValue("requestmemorizedtransactions")))
				{
					requestMemorizedTransactions = StringUtils.toBoolean(context.properties.getValue("requestmemorizedtransactions"), false);
				}
				
				appendCriteriaXml (criteria, criteriaByName, customFieldCriteria, searchType, searchKind, subType, costingMethod, requestMemorizedTransactions);
			}
			else if (searchKind == GET_ALL_KIND)
			{
				// GetAll searches only use internal ID criteria.
				if (context.statement.getSelectStatement().where != null)
				{
					addInternalIdCriteria (context.statement.getSelectStatement().where, criteriaByName, context.parameters, context.statement.getSelectStatement().expressions);
				}
			}

			return criteria.toString ();
		}
		else if (fieldName.equalsIgnoreCase (GET_CRITERIA_KEY))
		{
			StringBuilder criteria = new StringBuilder();
			
			// Internal IDs are written only when they are the sole criterion. If any other column
			// was also filtered on, this field stays empty.
			if ((criteriaByName.size() == 1) && (criteriaByName.containsKey("internalid")) && !"noneOf".equals(((CriteriaEntry)criteriaByName.get("internalid")).operator))
			{ 
				appendInternalIds (criteria, criteriaByName);
			}
			
			return criteria.toString ();
		}
		else if (fieldName.equals (COLUMNS_KEY))
		{
			boolean isCustomTable = false;
			try
			{
				if (searchRecord == null)
				{
					searchRecord = context.getTable(true);
				}
				isCustomTable = StringUtils.toBoolean(searchRecord.getValue("iscustomtable"), false);
			}
			catch (Exception e)
			{
				throw new SearchException ("500", StringUtils.getMessage(e));
			}
			
			
			StringBuffer columnsBuffer = new StringBuffer();
			String recTypeElement = "";
			
			// For custom record types we need to specify the internal ID of the table type.
			if (isCustomTable)
			{
				recTypeElement = "        <platformCommon:recType platformCore:internalId=\"" + searchRecord.getValue("internalid") + "\"/>\r\n";
			}
			
			appendColumns (columnsBuffer, search_fields, context.statement.getSelectStatement().expressions, recTypeElement);

			return columnsBuffer.toString ();
		}
		else
		{
			if (context.statement.getDeletedStatement() != null)
			{
				if (fieldName.equalsIgnoreCase(GET_DELETED_START_KEY))
				{
					// The range is parsed lazily and kept in the instance. A date that failed to
					// parse leaves an empty string, so the where clause is parsed again on the
					// next request for either bound.
					if ((deletedStart == null) || (deletedStart.equals("")))
					{
						parseGetDeletedRange (context.statement.getDeletedStatement().where, context.parameters, search_fields);
					}
					
					return deletedStart;
				}
				else if (fieldName.equalsIgnoreCase(GET_DELETED_END_KEY))
				{
					if ((deletedEnd == null) || (deletedEnd.equals("")))
					{
						parseGetDeletedRange (context.statement.getDeletedStatement().where, context.parameters, search_fields);
					}
					
					return deletedEnd;
				}
			}
			else
			{
				if (fieldName.equalsIgnoreCase(COUNT_KEY))
				{
					if ((context.statement != null) && (context.statement.getSelectStatement() != null))
					{
						for (QueryExpression expression : context.statement.getSelectStatement().expressions)
						{
							if (expression.expressionType == ExpressionType.Formula)
							{
								if ("COUNT".equals(expression.name.toUpperCase()))
								{
									// If the count is the only expression we can do a simple countonly.
									if (context.statement.getSelectStatement().expressions.size() > 1)
									{
										return "InlineCount";
									}
									else
									{
										return "CountOnly";
									}
								}
							}
						}
						
						return "None";
					}
				}
			}
		}
		// An empty result makes getFieldValue fall back to the base handler for this field.
		return "";
	}
	
	/**
	 * A helper method for removing all non-lowercase characters.
	 * 
	 * @param value The string to remove the characters from.
	 * @return The string with all non-lowercase letters removed.
	 */
	private static String keepLowercaseLetters (String value)
	{
		String newValue = "";
		int charValue;
		
		for (int index = 0; index < value.length(); index++)
		{
			charValue = value.charAt (index);
			
			if ((charValue >= 'a') && (charValue <= 'z'))
			{
				newValue += (char)charValue;
			}
		}
		
		return newValue;
	}
	
	/**
	 * Adds the criteria to a list of criteria.
	 * 
	 * @param criterion The translated criterion
	 * @param criteriaByName The list to add the normal criteria to
	 * @param customFieldCriteria The list to add the custom field criteria to
	 * @param paramValueList The list of parameter values
	 * @param search_fields The list of schema fields
	 * @param queryExpressions The list of expressions
	 * @throws SearchException If the criteria cannot be added for any reason
	 */
	private void addCriteria (Criterion criterion, Hashtable criteriaByName, Hashtable customFieldCriteria, List paramValueList, List search_fields, List queryExpressions) throws SearchException
	{
		String whereColumnName;
		String whereType;
		String whereOperatorName;
		ParamValue parameterValue;
		String value;
		
		if (criterion instanceof CompoundCriterion)
		{
			CompoundCriterion compoundCriterion = (CompoundCriterion)criterion;
			
			// The criteria sent are ANDed, so an OR over several columns is checked on the rows.
			if (compoundCriterion.isOrOfColumns())
			{
				return;
			}
			if (compoundCriterion.left != null)
			{
				addCriteria (compoundCriterion.left, criteriaByName, customFieldCriteria, paramValueList, search_fields, queryExpressions);
			}
			if (compoundCriterion.right != null)
			{
				addCriteria (compoundCriterion.right, criteriaByName, customFieldCriteria, paramValueList, search_fields, queryExpressions);				
			}
		}
		else
		{
			SimpleCriterion simpleCriterion = (SimpleCriterion)criterion;
			whereColumnName = simpleCriterion.column.name;
			// Check to see if we have any amalgamated fields
			for (Iterator fieldsIterator = queryExpressions.iterator(); fieldsIterator.hasNext();)
			{
				QueryExpression fieldExpression = (QueryExpression)fieldsIterator.next();
				if (fieldExpression instanceof FormulaFunction)
				{
					// Formula functions are skipped.
				}
				else
				{
					if (fieldExpression.alias.toLowerCase().equals (whereColumnName.toLowerCase()))
					{
						whereColumnName = fieldExpression.name;
					}
				}
			}
			whereType = "";
			boolean isCustom = false;
			for (Iterator iterator = search_fields.iterator (); iterator.hasNext ();)
			{
				ItemFields item = (ItemFields)iterator.next ();
				
				// It is possible for a schema item to not have a ColumnName.
				//  If this is the case, the ColumnName check must be skipped
				if ((item.getValue("ColumnName") != null) && (whereColumnName.equalsIgnoreCase (item.getValue("ColumnName"))))
				{
					isCustom = StringUtils.toBoolean (item.getValue("iscustom"), false);
					if (item.getValue ("criteriacolumnname") != null)
					{
						whereColumnName = item.getValue ("criteriacolumnname");
					}
					whereType = item.getValue ("criteriatype");
					break;
				}
			}
			String whereColumnPart = "";
			Hashtable targetCriteria;
			
			if (isCustom)
			{
				// Custom field names are lowercased. Only multi-select custom fields have their
				// suffix split off, for example "custfield.externalid" gives the name "custfield"
				// and the part "externalid".
				whereColumnName = whereColumnName.toLowerCase();
				targetCriteria = customFieldCriteria;
				if (whereType.equalsIgnoreCase("SearchMultiSelectCustomField"))
				{
					if (whereColumnName.toLowerCase().endsWith (".internalid"))
					{
						whereColumnName = whereColumnName.substring (0, whereColumnName.length()-".internalid".length());
						whereColumnPart = "internalid";
					}
					else if (whereColumnName.toLowerCase().endsWith (".externalid"))
					{
						whereColumnName = whereColumnName.substring (0, whereColumnName.length()-".externalid".length());
						whereColumnPart = "externalid";
					}
					else if (whereColumnName.toLowerCase().endsWith (".typeid"))
					{
						whereColumnName = whereColumnName.substring (0, whereColumnName.length()-".typeid".length());
						whereColumnPart = "typeid";
					}
					else
					{
						// Without a suffix the value is the name.
						whereColumnPart = "name";
					}
				}
			}
			else
			{
				targetCriteria = criteriaByName;
				// The text after the first comma, and then the text after the first dot, is moved
				// into the part. For example "entity.externalId" gives the name "entity" and the
				// part "externalId". A name with neither defaults the part to internalId.
				if (whereColumnName.indexOf (",") > 0)
				{
					whereColumnPart += whereColumnName.substring (whereColumnName.indexOf (",") + 1);
					whereColumnName = whereColumnName.substring (0, whereColumnName.indexOf (","));
				}
				if (whereColumnName.indexOf (".") > 0)
				{
					whereColumnPart += whereColumnName.substring (whereColumnName.indexOf (".") + 1);
					whereColumnName = whereColumnName.substring (0, whereColumnName.indexOf ("."));
				}
				if (whereColumnPart.equals(""))
				{
					whereColumnPart = "internalId";
				}
			}
			
			// A column with no criteria type in the schema is dropped silently rather than
			// rejected. This check runs only after the name has been split.
			if (StringUtils.isEmpty(whereType))
			{
				// No specified type for this.
				return;
			}
			
			CriteriaEntry whereEntry = null;
			
			// Keys are the lowercased column name, so repeats of a column in any case merge into
			// one entry. Boolean and string fields allow only one condition.
			if (targetCriteria.containsKey(whereColumnName.toLowerCase()))
			{
				if (whereType.equalsIgnoreCase("SearchBooleanField") || whereType.equalsIgnoreCase("SearchStringField"))
				{
					throw new InvalidCriteriaException ("The column " + whereColumnName + " may only have one value specified in the criteria!");
				}
				
				// Setting a second value for this one.
				whereEntry = (CriteriaEntry)targetCriteria.get(whereColumnName.toLowerCase());
			}
			else
			{
				whereEntry = new CriteriaEntry();
			}
			
			value = "";
			if (simpleCriterion.value.isParameter() && paramValueList != null)
			{
				parameterValue = ParamResolver.find(paramValueList, simpleCriterion.value.text);
				if (parameterValue != null && parameterValue.value != null)
				{
					value = ""+parameterValue.value;
				}
			}
			else
			{
				value = simpleCriterion.value.text;
			}
			// The operator is resolved before the % signs are stripped below. resolveOperator
			// needs the raw pattern to choose between contains and startsWith.
			whereOperatorName = resolveOperator (whereType, simpleCriterion.operator.toUpperCase(), value);
			whereEntry.type = whereType;
			// A boolean criterion has no operator, so <> asks for the other value.
			if ((whereType.equalsIgnoreCase("SearchBooleanField") || whereType.equalsIgnoreCase("SearchBooleanCustomField")) && simpleCriterion.operator.equals("<>"))
			{
				value = String.valueOf(!StringUtils.toBoolean(value, false));
			}
			
			// Check for pre/post % for a LIKE operator.  If we have these we can strip off and use startsWith or doesNotStartWith
			if (simpleCriterion.operator.toUpperCase().equals("LIKE") || simpleCriterion.operator.toUpperCase().equals("NOT LIKE"))
			{				
				// One leading and one trailing % are removed, for example "%abc%" becomes "abc". A
				// lone "%" is kept, because of the length check.
				if ((value.indexOf("%") == 0) && (value.length() > 1))
				{
					value = value.substring(1);
				}
				
				if ((value.lastIndexOf("%") == value.length() - 1) && (value.length() > 1))
				{
					value = value.substring(0, value.length() - 1);
				}
			}
			
			// Default the record type to the column name.
			if (StringUtils.isEmpty(whereEntry.recordType))
			{
				whereEntry.recordType = whereColumnName;
			}
			if (whereType.equalsIgnoreCase("SearchEnumMultiSelectField") || whereType.equalsIgnoreCase("SearchMultiSelectField") ||
				whereType.equalsIgnoreCase("SearchEnumMultiSelectCustomField") || whereType.equalsIgnoreCase("SearchMultiSelectCustomField"))
			{
				// All of the comparators must be the same operator.
				if (!StringUtils.isEmpty(whereEntry.operator) && !whereEntry.operator.equals(whereOperatorName))
				{
					throw new InvalidCriteriaException ("Found two different operators when querying for " + whereColumnName + ". All of the operators for values of " + whereColumnName + " must be the same.");
				}
				whereEntry.operator = whereOperatorName;
				if (whereType.equals("SearchEnumMultiSelectField") || whereType.equalsIgnoreCase("SearchEnumMultiSelectCustomField"))
				{
					// This is just a normal value.  Nothing special to do with it.
					whereEntry.values.add (value);
				}
				else
				{
					if (whereColumnPart.equalsIgnoreCase("internalId"))
					{
						whereEntry.internalIds.add (value);
					}
					else if (whereColumnPart.equalsIgnoreCase("externalId"))
					{
						whereEntry.externalIds.add (value);
					}
					else if (whereColumnPart.equalsIgnoreCase("type") || whereColumnPart.equalsIgnoreCase("typeId"))
					{
						whereEntry.typeIds.add (value);
					}
					else if (whereColumnPart.equalsIgnoreCase("name"))
					{
						whereEntry.names.add (value);
					}
					else
					{
						throw new InvalidCriteriaException ("Unknown attribute or element " + whereColumnPart + " specified for the record reference " + whereColumnName + ".");
					}
				}
			}
			else
			{
				// If the operator is empty we set the first one (there can be only two).
				if (StringUtils.isEmpty(whereEntry.operator))
				{
					whereEntry.operator = whereOperatorName;
					whereEntry.values.add (value);
				}
				else if (StringUtils.isEmpty(whereEntry.secondOperator))
				{
					whereEntry.secondOperator = whereOperatorName;
					whereEntry.values.add (value);
				}
				else
				{
					throw new InvalidCriteriaException ("At most only two criteria may be specified specified for " + whereColumnName + ".");
				}
			}

			if (!StringUtils.isEmpty(whereEntry.secondOperator))
			{
				// Having two values isn't supported unless these are a range between.
				if (whereType.equalsIgnoreCase("SearchLongField") ||
					whereType.equalsIgnoreCase("SearchLongCustomField") ||
					whereType.equalsIgnoreCase("SearchTextNumberField") ||
					whereType.equalsIgnoreCase("SearchTextNumberCustomField") ||
					whereType.equalsIgnoreCase("SearchDoubleField") ||
					whereType.equalsIgnoreCase("SearchDoubleCustomField")
					)
				{					
					// Check for a valid between pairing.
					if (    (whereEntry.operator.equals("greaterThan") || whereEntry.operator.equals("greaterThanOrEqualTo")) &&
							(whereEntry.secondOperator.equals("lessThan") || whereEntry.secondOperator.equals("lessThanOrEqualTo")) ||
							
							(whereEntry.operator.equals("lessThan") || whereEntry.operator.equals("lessThanOrEqualTo")) &&
							(whereEntry.secondOperator.equals("greaterThan") || whereEntry.secondOperator.equals("greaterThanOrEqualTo"))
						)
					{
						// Two compatible bounds become a single between. Values are reordered
						// numerically and keep their original text.
						whereEntry.operator = "between";
						
						// From this point on we assume two values were defined in the criteria.
						
						// Make sure the values are in the correct order - smallest to largest.
						double firstValue = Double.parseDouble ((String)whereEntry.values.elementAt (0));
						double secondValue = Double.parseDouble ((String)whereEntry.values.elementAt (1));
						
						if (firstValue > secondValue)
						{
							Object t = whereEntry.values.elementAt(0);
							whereEntry.values.setElementAt(whereEntry.values.elementAt(1), 0);
							whereEntry.values.setElementAt(t, 1);
						}						
					}
					else
					{
						throw new InvalidCriteriaException ("Unable to convert the specified multiple criteria for the " + whereColumnName + ". Please make sure the operators indicate a valid range.");
					}
				}
				else if (whereType.equalsIgnoreCase("SearchDateField") ||
					whereType.equalsIgnoreCase("SearchDateCustomField")
					)
				{					
					// Check for a valid between pairing.
					if (    (whereEntry.operator.equals("after") || whereEntry.operator.equals("onOrAfter")) &&
							(whereEntry.secondOperator.equals("before") || whereEntry.secondOperator.equals("onOrBefore")) ||
							
							(whereEntry.operator.equals("before") || whereEntry.operator.equals("onOrBefore")) &&
							(whereEntry.secondOperator.equals("after") || whereEntry.secondOperator.equals("onOrAfter"))
						)
					{
						// The two date bounds become within. If swapped, the original strings are
						// kept and only their order changes, with the earlier UTC time first.
						whereEntry.operator = "within";
						
						// From this point on we assume two values were defined in the criteria.
						
						// Make sure the values are in the correct order - earliest to latest.
						String firstValue = (String)whereEntry.values.elementAt (0);
						String secondValue = (String)whereEntry.values.elementAt (1);
						DateValue firstDate = DateValue.parse(firstValue).toUtc ();
						DateValue secondDate = DateValue.parse(secondValue).toUtc ();
						if (StringUtils.compare (firstDate.getTime(), secondDate.getTime()) > 0)
						{
							whereEntry.values.setElementAt (secondValue, 0);
							whereEntry.values.setElementAt (firstValue, 1);
						}						
					}
					else
					{
						throw new InvalidCriteriaException ("Unable to convert the specified multiple criteria for the " + whereColumnName + ". Please make sure the operators indicate a valid range.");
					}
				}
			}
			
			// Add to our final map if we have to.
			if (!targetCriteria.containsKey(whereColumnName.toLowerCase()))
			{
				targetCriteria.put(whereColumnName.toLowerCase(), whereEntry);
			}
		}
	}
	
	/**
	 * Adds an internal ID criteria when doing a GetAll request.  Only
	 * internal ID criteria are used.
	 * 
	 * @param criterion The actual criterion to parse.
	 * @param criteriaByName The list to add the criteria to
	 * @param paramValueList The value list for the parameters
	 * @param queryExpressions The list of query expressions for the criteria
	 * @throws SearchException Any exception that occurs during the parsing
	 */
	private void addInternalIdCriteria (Criterion criterion, Hashtable criteriaByName, List paramValueList, List queryExpressions) throws SearchException
	{
		String whereColumnName;
		ParamValue parameterValue;
		String value;
		
		if (criterion instanceof CompoundCriterion)
		{
			CompoundCriterion compoundCriterion = (CompoundCriterion)criterion;
			
			// The criteria sent are ANDed, so an OR over several columns is checked on the rows.
			if (compoundCriterion.isOrOfColumns())
			{
				return;
			}
			if (compoundCriterion.left != null)
			{
				addInternalIdCriteria (compoundCriterion.left, criteriaByName, paramValueList, queryExpressions);
			}
			if (compoundCriterion.right != null)
			{
				addInternalIdCriteria (compoundCriterion.right, criteriaByName, paramValueList, queryExpressions);				
			}
		}
		else
		{
			SimpleCriterion simpleCriterion = (SimpleCriterion)criterion;
			whereColumnName = simpleCriterion.column.name;
			// Check to see if we have any amalgamated fields
			for (Iterator fieldsIterator = queryExpressions.iterator(); fieldsIterator.hasNext();)
			{
				QueryExpression fieldExpression = (QueryExpression)fieldsIterator.next();
				if (fieldExpression instanceof FormulaFunction)
				{
					// Formula functions are skipped.
				}
				else
				{
					if (fieldExpression.alias.toLowerCase().equals (whereColumnName.toLowerCase()))
					{
						whereColumnName = fieldExpression.name;
					}
				}
			}
			
			if (whereColumnName.toLowerCase().equals("internalid"))
			{				
				if (!simpleCriterion.operator.equals("="))
				{
					throw new InvalidCriteriaException ("Only = may be used on InternalId for the table, which is read with getAll.");
				}
				value = "";
				if (simpleCriterion.value.isParameter() && paramValueList != null)
				{
					parameterValue = ParamResolver.find(paramValueList, simpleCriterion.value.text);
					if (parameterValue != null && parameterValue.value != null)
					{
						value = ""+parameterValue.value;
					}
				}
				else
				{
					value = simpleCriterion.value.text;
				}
				
				// For a GetAll all we can use an internal ID so this is the only information we pass on.
				CriteriaEntry internalIdEntry = null;
				
				if (criteriaByName.containsKey("internalid"))
				{
					internalIdEntry = (CriteriaEntry)criteriaByName.get("internalid");
				}
				else
				{
					internalIdEntry = new CriteriaEntry();
					criteriaByName.put("internalid", internalIdEntry);
				}
				
				internalIdEntry.internalIds.add (value);
			}
		}
	}
	
	/**
	 * Parses the range for a GetDeleted request.  Only lastModifiedDate
	 * comparisons joined by AND are accepted.
	 * 
	 * @param criterion The actual criterion to parse.
	 * @param paramValueList The value list for the parameters
	 * @param search_fields The list of fields for the table
	 * @throws SearchException Any exception during parsing.
	 */
	private void parseGetDeletedRange (Criterion criterion, List paramValueList, List search_fields) throws SearchException
	{
		String whereColumnName;
		String whereOperatorName;
		String value ;
		ParamValue parameterValue;
		
		if (criterion == null)
		{
			return;
		}
		if (criterion instanceof CompoundCriterion)
		{
			CompoundCriterion compoundCriterion = (CompoundCriterion)criterion;
		
			parseGetDeletedRange (compoundCriterion.left, paramValueList, search_fields);
			
			// The left side is parsed before the operator is checked, so an OR throws only after
			// its left leaf has set a bound. Any other joining operator is accepted.
			switch (compoundCriterion.operator)
			{
			case Or:
				throw new SearchException ("InvalidGetDeletedQuery", "GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE lastModifiedDate > DateTime and lastModifiedDate < DateTime;");
			default:
				parseGetDeletedRange (compoundCriterion.right, paramValueList, search_fields);
			}
		}
		else
		{
			SimpleCriterion simpleCriterion = (SimpleCriterion)criterion;
			whereColumnName = simpleCriterion.column.name;
			whereOperatorName = simpleCriterion.operator.toUpperCase();
			value = simpleCriterion.value.text;
			
			// Only lastModifiedDate compared with <, <=, > or >= is accepted. Anything else
			// throws.
			if (!whereColumnName.equalsIgnoreCase("lastModifiedDate") ||
				(!whereOperatorName.equals("<") && !whereOperatorName.equals(">") && !whereOperatorName.equals("<=") && !whereOperatorName.equals(">=")))
			{
				throw new SearchException ("InvalidGetDeletedQuery", "GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE lastModifiedDate > DateTime and lastModifiedDate < DateTime;");
			}
			
			if (simpleCriterion.value.isParameter() && paramValueList != null)
			{
				parameterValue = ParamResolver.find(paramValueList, simpleCriterion.value.text);
				if (parameterValue != null && parameterValue.value != null)
				{
					value = parameterValue.value.toString ();
				}
			}
			String dateValue = "";
			try
			{
				// Attempt to treat the value as a date
				DateValue date = DateValue.parse(value);
				// An unparseable value leaves the bound as an empty string instead of failing the
				// request.
				dateValue = date.format("yyyy-MM-dd'T'HH:mm:ssXXX");
			}
			catch (Exception eParse)
			{
				// Ignore
			}
			
			// The last leaf with a given direction wins, if more than one sets the same bound.
			if (whereOperatorName.equals("<") || whereOperatorName.equals("<="))
			{
				deletedEnd = dateValue;
			}
			if (whereOperatorName.equals(">") || whereOperatorName.equals(">="))
			{
				deletedStart = dateValue;
			}
			
		}
	}
	
	/**
	 * Appends the internal IDs when using a Get command.
	 * 
	 * @param result The result buffer to write to
	 * @param criteriaByName The list of values
	 * @throws SearchException Any exceptions during retrieval or adding
	 */
	private static void appendInternalIds (StringBuilder result, Hashtable criteriaByName) throws SearchException
	{
		CriteriaEntry internalIdEntry = (CriteriaEntry)criteriaByName.get("internalid");
		
		for (int index = 0; index < internalIdEntry.internalIds.size (); index++)
		{
			if (index > 0)
			{
				result.append (",");
			}
			result.append (internalIdEntry.internalIds.elementAt (index));
		}
	}
	
	/**
	 * Appends the criteria XML to the final XML.  This is converting 
	 * the abstract form of the data into a well-formatted XML
	 * for use when making the Search request.
	 * 
	 * @param result The buffer to write the criteria to
	 * @param criteriaByName The list of criteria
	 * @param customFieldCriteria The list of custom field criteria
	 * @param searchType The type of search being done (may be empty)
	 * @param searchKind A value indicating the kind of search to do
	 * @param subType The sub type of the query
	 * @param costingMethod The costing method for the query
	 * @param isMemorized Whether we are requesting memorized transactions
	 * @throws SearchException Any error which is detected during writing
	 */
	private static void appendCriteriaXml (StringBuilder result, Hashtable criteriaByName, Hashtable customFieldCriteria, String searchType, int searchKind, String subType, String costingMethod, boolean isMemorized) throws SearchException 
	{
		
		for (Enumeration criteriaNames = criteriaByName.keys(); criteriaNames.hasMoreElements();)
		{
			CriteriaEntry entry = (CriteriaEntry)criteriaByName.get(criteriaNames.nextElement());
			String type = entry.type;
			// This will be a special case, but need to add this global search criteria.
			if (result.length() == 0)
			{
				if ((searchKind == ADVANCED_SEARCH_KIND) || (searchKind == TRANSACTION_SEARCH_KIND) || !StringUtils.isEmpty(searchType))
				{
					result.append ("    <platformSearch:criteria>\r\n");
					result.append ("      <platformSearch:basic>\r\n");
					if (searchKind == TRANSACTION_SEARCH_KIND)
					{
						// Transaction searches always carry a memorized flag, which is false
						// unless the connection property asks for it.
						result.append ("        <platformCommon:memorized>\r\n          <platformCore:searchValue>" + (isMemorized ? "true" : "false") + "</platformCore:searchValue>\r\n        </platformCommon:memorized>\r\n");
					}
				}
				else if (searchKind == SEARCH_KIND)
				{
					result.append ("      <platformSearch:basic>\r\n");
				}
			}
			/* If the search type requested is boolean we just have a call saying the field name is true.
			 * 
			 * A boolean field doesn't get an operator, a string field doesn't get multiple possible values.
			 */
			if (type.equalsIgnoreCase("SearchBooleanField"))
			{
				// Boolean criteria carry no operator attribute. The element's presence is the
				// whole condition.
				result.append (String.format("        <platformCommon:%1$s>\r\n", entry.recordType));
			}
			else if (!type.equalsIgnoreCase("RecordRef"))
			{
				result.append (String.format("        <platformCommon:%1$s platformCommon:operator=\"%2$s\">\r\n", entry.recordType, entry.operator));
			}
			
			if (type.equalsIgnoreCase("SearchBooleanField") || type.equalsIgnoreCase("SearchStringField") || type.equalsIgnoreCase("SearchEnumMultiSelectField"))
			{
				for (int loop = 0; loop < entry.values.size(); loop++)
				{					
					result.append (String.format("          <platformCore:searchValue>%1$s</platformCore:searchValue>\r\n", StringUtils.escapeXml((String)entry.values.elementAt(loop))));
				}
			}
			else if (type.equalsIgnoreCase("SearchMultiSelectField"))
			{
				// References are written side by side, one searchValue per index up to the longest
				// list. Shorter lists simply omit their attribute at the later positions.
				int fieldCount = (entry.externalIds.size () > entry.internalIds.size () ? entry.externalIds.size () : entry.internalIds.size ());
				fieldCount = (fieldCount > entry.typeIds.size () ? fieldCount : entry.typeIds.size ());
				fieldCount = (fieldCount > entry.names.size () ? fieldCount : entry.names.size ());
				
				for (int loop = 0; loop < fieldCount; loop++)
				{
					String internalIds = "";
					String externalIds = "";
					String typeIds = "";
					String names = "";
					
					if (entry.internalIds.size () > loop)
					{
						internalIds = "platformCore:internalId=\"" + StringUtils.escapeXml((String)entry.internalIds.elementAt (loop)) + "\" ";
					}
					if (entry.externalIds.size () > loop)
					{
						externalIds = "platformCore:externalId=\"" + StringUtils.escapeXml((String)entry.externalIds.elementAt (loop)) + "\" ";
					}
					if (entry.typeIds.size () > loop)
					{
						typeIds = "platformCore:type=\"platformCoreTyp:" + StringUtils.escapeXml((String)entry.typeIds.elementAt (loop)) + "\" ";
					}
					if (entry.names.size () > loop)
					{
						names = "<platformCore:name>" + StringUtils.escapeXml((String)entry.names.elementAt (loop)) +
						"</platformCore:name>";
					}

					result.append (String.format("            <platformCore:searchValue %1$s%2$s%3$s>%4$s</platformCore:searchValue>\r\n",
							internalIds, externalIds, typeIds, names));
				}
			}
			else if (type.equalsIgnoreCase("RecordRef"))
			{
				int fieldCount = (entry.externalIds.size () > entry.internalIds.size () ? entry.externalIds.size () : entry.internalIds.size ());
				fieldCount = (fieldCount > entry.typeIds.size () ? fieldCount : entry.typeIds.size ());
				fieldCount = (fieldCount > entry.names.size () ? fieldCount : entry.names.size ());
				
				for (int loop = 0; loop < fieldCount; loop++)
				{
					String internalIds = "";
					String externalIds = "";
					String typeIds = "";
					String names = "";
					
					if (entry.internalIds.size () > loop)
					{
						internalIds = "platformCore:internalId=\"" + StringUtils.escapeXml((String)entry.internalIds.elementAt (loop)) + "\" ";
					}
					if (entry.externalIds.size () > loop)
					{
						externalIds = "platformCore:externalId=\"" + StringUtils.escapeXml((String)entry.externalIds.elementAt (loop)) + "\" ";
					}
					if (entry.typeIds.size () > loop)
					{
						typeIds = "platformCore:type=\"platformCoreTyp:" + StringUtils.escapeXml((String)entry.typeIds.elementAt (loop)) + "\" ";
					}
					if (entry.names.size () > loop)
					{
						names = "<platformCore:name>" + StringUtils.escapeXml((String)entry.names.elementAt (loop)) +
						"</platformCore:name>";
					}

					result.append (String.format ("        <platformCommon:%1$s %2$s%3$s%4$s>%5$s" , entry.recordType, internalIds, externalIds, typeIds, names));
				}
			}
			else
			{
				// Scalar values are written as searchValue and then searchValue2. A third value
				// cannot be expressed.
				if (entry.values.size () > 2)
				{
					throw new InvalidCriteriaException ("There cannot be more than two values specified for " + entry.recordType);
				}
				// Each value needs its own tag.
				for (int loop = 0; loop < entry.values.size(); loop++)
				{
					String value = (String)entry.values.elementAt(loop);
					if (type.equalsIgnoreCase("SearchDateField"))
					{
						// Dates come up as strings but they must be properly formatted
						String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
						DateValue parsedDate = DateValue.parse(value).toUtc ();
						value = parsedDate.format(dateFormat) + "Z";
					}
					result.append (String.format("          <platformCore:searchValue%1$s>%2$s</platformCore:searchValue%1$s>\r\n", (loop > 0 ? ""+(loop+1) : ""), StringUtils.escapeXml(value)));
				}
			}
			
			result.append (String.format("        </platformCommon:%1$s>\r\n", entry.recordType));
		}
		
		// Now do the custom field criteria. Do nothing if there isn't any.
		if (customFieldCriteria.size () > 0)
		{
			boolean isFirst = true;
			
			for (Enumeration criteriaNames = customFieldCriteria.keys(); criteriaNames.hasMoreElements();)
			{
				CriteriaEntry entry = (CriteriaEntry)customFieldCriteria.get(criteriaNames.nextElement());
				
				// This will be a special case, but need to add this global search criteria.
				if (result.length() == 0)
				{
					if ((searchKind == ADVANCED_SEARCH_KIND) || (searchKind == TRANSACTION_SEARCH_KIND)  || !StringUtils.isEmpty(searchType))
					{
						result.append ("    <platformSearch:criteria>\r\n");
						result.append ("      <platformSearch:basic>\r\n");
						if (searchKind == TRANSACTION_SEARCH_KIND)
						{
							result.append ("        <platformCommon:memorized>\r\n          <platformCore:searchValue>" + (isMemorized ? "true" : "false") + "</platformCore:searchValue>\r\n        </platformCommon:memorized>\r\n");
						}
					}
					else if (searchKind == SEARCH_KIND)
					{
						result.append ("      <platformSearch:basic>\r\n");
					}
				}
				String type = entry.type;
				// Custom fields go into a special field list of fields.
				if (isFirst)
				{
					isFirst = false;
					// The custom field list is opened once, before the first custom criterion. It
					// is closed after the loop.
					result.append ("        <platformCommon:customFieldList>\r\n");
				}
				
				if (type.equalsIgnoreCase("SearchBooleanCustomField"))
				{
					result.append (String.format ("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\">\r\n", entry.recordType, entry.type));
				}
				else
				{
					result.append (String.format ("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\" platformCommon:operator=\"%3$s\">\r\n", entry.recordType, entry.type, entry.operator));
				}
				
				if (type.equalsIgnoreCase("SearchBooleanCustomField") || type.equalsIgnoreCase("SearchStringCustomField") || type.equalsIgnoreCase("SearchEnumMultiSelectCustomField"))
				{
					for (int loop = 0; loop < entry.values.size(); loop++)
					{
						result.append (String.format("            <platformCore:searchValue>%1$s</platformCore:searchValue>\r\n", StringUtils.escapeXml((String)entry.values.elementAt(loop))));
					}
				}
				else if (type.equalsIgnoreCase("SearchMultiSelectCustomField"))
				{
					int fieldCount = (entry.externalIds.size () > entry.internalIds.size () ? entry.externalIds.size () : entry.internalIds.size ());
					fieldCount = (fieldCount > entry.typeIds.size () ? fieldCount : entry.typeIds.size ());
					fieldCount = (fieldCount > entry.names.size () ? fieldCount : entry.names.size ());
					
					for (int loop = 0; loop < fieldCount; loop++)
					{
						String internalIds = "";
						String externalIds = "";
						String typeIds = "";
						String names = "";
						
						if (entry.internalIds.size () > loop)
						{
							internalIds = "platformCore:internalId=\"" + StringUtils.escapeXml((String)entry.internalIds.elementAt (loop)) + "\" ";
						}
						if (entry.externalIds.size () > loop)
						{
							externalIds = "platformCore:externalId=\"" + StringUtils.escapeXml((String)entry.externalIds.elementAt (loop)) + "\" ";
						}
						if (entry.typeIds.size () > loop)
						{
							// Custom multi-select references use typeId and a value element, where
							// standard ones use type and name.
							typeIds = "platformCore:typeId=\"" + StringUtils.escapeXml((String)entry.typeIds.elementAt (loop)) + "\" ";
						}
						if (entry.names.size () > loop)
						{
							names = "<platformCore:value>" + StringUtils.escapeXml((String)entry.names.elementAt (loop)) +
							"</platformCore:value>";
						}

						result.append (String.format("            <platformCore:searchValue %1$s%2$s%3$s>%4$s</platformCore:searchValue>\r\n",
								internalIds, externalIds, typeIds, names));
					}
				}
				else
				{
					if (entry.values.size () > 2)
					{
						throw new InvalidCriteriaException ("There cannot be more than two values specified for " + entry.recordType);
					}
					for (int loop = 0; loop < entry.values.size(); loop++)
					{
						String value = (String)entry.values.elementAt(loop);
						if (type.equalsIgnoreCase("SearchDateCustomField"))
						{
							// Dates come up as strings but they must be properly formatted
							String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
							DateValue parsedDate = DateValue.parse(value).toUtc ();
							value = parsedDate.format(dateFormat) + "Z";
						}
						result.append (String.format("            <platformCore:searchValue%1$s>%2$s</platformCore:searchValue%1$s>\r\n", (loop > 0 ? ""+(loop+1) : ""), StringUtils.escapeXml(value)));
					}
				}
				
				result.append (String.format("          </platformCore:customField>\r\n", entry.recordType));
			}
			
			result.append ("        </platformCommon:customFieldList>\r\n");
		}
		
		// Append the top level type value if there is one.
		
		if (!StringUtils.isEmpty(searchType))
		{
			// This will be a special case, but need to add this global search criteria.
			if (result.length() == 0)
			{
				if ((searchKind == ADVANCED_SEARCH_KIND) || (searchKind == TRANSACTION_SEARCH_KIND)  || !StringUtils.isEmpty(searchType))
				{
					result.append ("    <platformSearch:criteria>\r\n");
					result.append ("      <platformSearch:basic>\r\n");
					if (searchKind == TRANSACTION_SEARCH_KIND)
					{
						result.append ("        <platformCommon:memorized>\r\n          <platformCore:searchValue>" + (isMemorized ? "true" : "false") + "</platformCore:searchValue>\r\n        </platformCommon:memorized>\r\n");
					}
				}
				else if (searchKind == SEARCH_KIND)
				{
					result.append ("      <platformSearch:basic>\r\n");
				}
			}
			
			// The searchtype goes in unescaped, as do subtype and costing methods.
			result.append (String.format("        <platformCommon:type operator=\"anyOf\"><platformCore:searchValue>%1$s</platformCore:searchValue></platformCommon:type>\r\n", searchType));
			
			// If there is a subtype we add this not as a criteria but as if a filter was in use.  The value is from a field in the schema, not one which has been selected.
			if (!StringUtils.isEmpty(subType))
			{
				result.append (String.format("        <platformCommon:subType operator=\"anyOf\"><platformCore:searchValue>%1$s</platformCore:searchValue></platformCommon:subType>\r\n", subType));
			}
			// If there is a costing method we also add this.  It can be a comma separated value.
			if (!StringUtils.isEmpty(costingMethod))
			{
				result.append ("        <platformCommon:costingMethod operator=\"anyOf\">\r\n");

				// Each comma-separated costing method becomes its own searchValue, so "a,b" gives
				// two.
				String[] methods = costingMethod.split(",");
				
				for (int methodCounter = 0; methodCounter < methods.length; methodCounter++)
				{
					result.append (String.format ("          <platformCore:searchValue>%1$s</platformCore:searchValue>\r\n", methods[methodCounter]));
				}
				
				result.append ("        </platformCommon:costingMethod>\r\n");
			}
		}
		
		// The wrappers are closed only if something was written, so an empty result stays empty
		// and the template can omit the criteria.
		if (result.length() != 0)
		{
			if ((searchKind == ADVANCED_SEARCH_KIND) || (searchKind == TRANSACTION_SEARCH_KIND)  || !StringUtils.isEmpty(searchType))
			{
				result.append ("      </platformSearch:basic>\r\n");
				result.append ("    </platformSearch:criteria>\r\n");
			}
			else if (searchKind == SEARCH_KIND)
			{
				result.append ("      </platformSearch:basic>\r\n");
			}
		}
	}
	
	/**
	 * Resolves the operator for Netsuite.  This simply takes the SQL operator
	 * sent in and returns the equivalent NetSuite operator.
	 * 
	 * @param criteriaType The criteria type being searched for
	 * @param operator The SQL operator
	 * @param value The value of the operator
	 * @return The value for NetSuite
	 * @throws SearchException If the operator value or type cannot be resolved
	 */
	private static String resolveOperator(String criteriaType, String operator, String value) throws SearchException
	{
		String returnValue = "";
		
		operator = operator.toUpperCase();
			
		// LIKE maps to contains, or to startsWith when only a trailing % is present. For example
		// "abc%" gives startsWith, while "%abc%" and "abc" give contains.
		if (criteriaType.equalsIgnoreCase("SearchStringField") || criteriaType.equalsIgnoreCase("SearchStringCustomField"))
		{
			if (operator.equals("LIKE"))
			{
				returnValue = "contains";
				
				if (value.endsWith ("%") && !value.startsWith ("%"))
				{
					returnValue = "startsWith";
				}
			}
			else if (operator.equals("NOT LIKE"))
			{
				returnValue = "doesNotContain";
				if (value.endsWith ("%") && !value.startsWith ("%"))
				{
					returnValue = "doesNotStartWith";
				}
			}
			else if ((operator.equals("IS") && value.equalsIgnoreCase("NULL")) || (operator.equals("=") && value.equals("")))
			{
					returnValue = "empty";
			}
			else if (operator.equals("IS"))
			{
					returnValue = "is";
			}
			else if ((operator.equals("IS NOT") && value.equalsIgnoreCase("NULL")) || (operator.equals("<>") && value.equals("")))
			{
					returnValue = "notEmpty";
			}
			else if (operator.equals("IS NOT") || operator.equals("<>"))
			{
					returnValue = "isNot";
			}
			else
			{
				returnValue = "is";
			}
		}
		else if (criteriaType.equalsIgnoreCase("SearchLongField") || criteriaType.equalsIgnoreCase("SearchTextNumberField") || criteriaType.equalsIgnoreCase("SearchDoubleField") || criteriaType.equalsIgnoreCase("SearchLongCustomField") ||
				criteriaType.equalsIgnoreCase("SearchDoubleCustomField"))
		{
			if ((operator.equals("=") && value.equals("")) || (operator.equals("IS") && value.equalsIgnoreCase("NULL")))
			{
				returnValue = "empty";
			}
			else if ((operator.equals("<>") && value.equals("")) || (operator.equals("IS NOT") && value.equalsIgnoreCase("NULL")))
			{
				returnValue = "notEmpty";
			}
			else if (operator.equals("="))
			{
				returnValue = "equalTo";
			}
			else if (operator.equals("<>"))
			{
				returnValue = "notEqualTo";
			}
			else if (operator.equals(">"))
			{
				returnValue = "greaterThan";
			}
			else if (operator.equals(">="))
			{
				returnValue = "greaterThanOrEqualTo";
			}
			else if (operator.equals("<"))
			{
				returnValue = "lessThan";
			}
			else if (operator.equals("<="))
			{
				returnValue = "lessThanOrEqualTo";
			}
			else
			{
				returnValue = "equalTo";
			}
		}
		else if (criteriaType.equals("SearchDateField") || criteriaType.equals("SearchDateCustomField"))
		{
			if ((operator.equals("=") && value.equals("")) || (operator.equals("IS") && value.equalsIgnoreCase("NULL")))
			{
				returnValue = "empty";
			}
			else if ((operator.equals("<>") && value.equals("")) || (operator.equals("IS NOT") && value.equalsIgnoreCase("NULL")))
			{
				returnValue = "notEmpty";
			}
			else if (operator.equals(">"))
			{
				returnValue = "after";
			}
			else if (operator.equals(">="))
			{
				returnValue = "onOrAfter";
			}
			else if (operator.equals("<"))
			{
				returnValue = "before";
			}
			else if (operator.equals("<="))
			{
				returnValue = "onOrBefore";
			}
			else if (operator.equals("="))
			{
				returnValue = "on";
			}
			else if (operator.equals("<>"))
			{
				returnValue = "notOn";
			}
			else
			{
				returnValue = "on";
			}
		}
		else if (criteriaType.equals("SearchEnumMultiSelectField") || criteriaType.equals("SearchMultiSelectField") || 
				criteriaType.equals("SearchMultiSelectCustomField") ||
				criteriaType.equals("SearchEnumMultiSelectCustomField"))
		{
			
			if (operator.equals("="))
			{
				returnValue = "anyOf";
			}
			else if (operator.equals("<>"))
			{
				returnValue = "noneOf";
			}
			else
			{
				// This may get put together with other AnyOf clauses
				// for the same field (during simple criteria handling).
				returnValue = "anyOf";
			}
		}
		else if (criteriaType.equals("SearchBooleanField") || criteriaType.equals("SearchBooleanCustomField"))
		{
			// Nothing to do for this.
		}
		else
		{
			// Any other criteria type cannot be searched on and is rejected.
			throw new InvalidCriteriaException ("Fields of type " + criteriaType + " may not currently be used as criteria for searching.");
		}
		
		return returnValue;
	}
	
	/**
	 * Appends the column XML for use in a Netsuite query.
	 * 
	 * @param result The buffer to write the columns to
	 * @param search_fields The fields in the target table
	 * @param queryExpressions The query expressions from the calling Select
	 * @param recTypeElement Extra XML written after the opening tags of the normal columns
	 * @throws SearchException If the columns cannot be resolved or written
	 */
	private static void appendColumns (StringBuffer result, List search_fields, List queryExpressions, String recTypeElement) throws SearchException
	{
		Vector selectedColumns = new Vector();
		
		for (Iterator fieldsIterator = queryExpressions.iterator(); fieldsIterator.hasNext();)
		{
			QueryExpression fieldExpression = (QueryExpression)fieldsIterator.next();
			// A * anywhere in the select list writes no column list at all.
			if (!fieldExpression.name.equals ("*"))
			{
				selectedColumns.add (fieldExpression.name.toLowerCase());
			}
			else
			{
				// Selecting all columns writes no column list.
				return;
			}
		}
		
		// Keep a list of columns added in so we only include one per column name.
		Vector addedColumnNames = new Vector ();
		// If there are any custom field columns capture them in this string buffer.
		StringBuilder customFields = new StringBuilder ();
		boolean validColumnList = true;
		
		// Add in normal columns first ...
		for (Iterator iterator = search_fields.iterator (); iterator.hasNext ();)
		{
			ItemFields item = (ItemFields)iterator.next ();
			// A schema item may have no ColumnName; it then matches no selected name.
			String columnName = item.getValue("columnname") == null ? "" : item.getValue("columnname").toLowerCase();
			// With no selected names, every non-custom field that has a search column is included.
			// Custom columns are only included when selected by name. Each search column is
			// written once.
			if (!StringUtils.isEmpty(item.getValue("searchcolumn")) && !StringUtils.toBoolean(item.getValue("iscustom"), false)
				&& ((selectedColumns.size() == 0) || (selectedColumns.contains(columnName)))
				&& !addedColumnNames.contains (item.getValue("searchcolumn")))
			{
				if (result.length () == 0)
				{
					result.append ("    <platformSearch:columns>\r\n");
					result.append ("      <platformSearch:basic>\r\n");
					// The extra recType element is written only when a normal column opens the
					// block. A block opened by a custom column omits it.
					result.append (recTypeElement);
				}
				result.append (String.format ("        <platformCommon:%1$s/>\r\n", item.getValue("searchcolumn")));
				addedColumnNames.add (item.getValue("searchcolumn"));
			}
			else if (selectedColumns.contains(columnName) && StringUtils.toBoolean(item.getValue("iscustom"), false)
				&& !addedColumnNames.contains (item.getValue("searchcolumn")))
			{
				if (result.length () == 0)
				{
					result.append ("    <platformSearch:columns>\r\n");
					result.append ("      <platformSearch:basic>\r\n");
				}

				// Custom fields have an xsi type as well as the internal ID.
				String customFieldType = item.getValue("selecttype");
				String customFieldName = item.getValue("searchcolumn");
				
				if (customFields.length () == 0)
				{
					customFields.append ("        <platformCommon:customFieldList>\r\n");
				}

				customFields.append (String.format ("          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\"/>\r\n", customFieldName, customFieldType));
				addedColumnNames.add (item.getValue("searchcolumn"));
			}
			else if (selectedColumns.contains(columnName))
			{
				// A selected column that cannot be written as a search column invalidates the column list.
				validColumnList = false;
				break;
			}
		}
		
		if (validColumnList)
		{
			if (customFields.length () > 0)
			{
				customFields.append ("        </platformCommon:customFieldList>\r\n");
			}
			result.append (customFields.toString ());
			
			if (result.length () > 0)
			{
				result.append ("      </platformSearch:basic>\r\n    </platformSearch:columns>\r\n");
			}
		}
		else
		{
			result.setLength (0);
		}
	}
	
	/**
	 * A helper class for criteria values and information.
	 */
	class CriteriaEntry
	{
		/**
		 * The name of the record type
		 */
		public String recordType;
		/**
		 * The WSDL type which is needed
		 */
		public String type;
		/**
		 * The operator for the first value
		 */
		public String operator;
		/**
		 * The operator for the second value
		 */
		public String secondOperator;
		/**
		 * The values
		 */
		public Vector values;
		/**
		 * The internal IDs
		 */
		public Vector internalIds;
		/**
		 * The external IDs
		 */
		public Vector externalIds;
		/**
		 * The type IDs
		 */
		public Vector typeIds;
		/**
		 * The names
		 */
		public Vector names;
		
		/**
		 * Instantiates a new criteria entry.
		 */
		public CriteriaEntry () {
			// Every field starts as an empty string or an empty vector, so the empty checks in
			// addCriteria can tell first use from a repeat.
			recordType = "";
			type = "";
			operator = "";
			secondOperator = "";
			values = new Vector ();
			internalIds = new Vector ();
			externalIds = new Vector ();
			typeIds = new Vector ();
			names = new Vector ();
		}
	}
}
