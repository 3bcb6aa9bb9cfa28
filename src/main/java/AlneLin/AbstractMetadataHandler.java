/*
 * Turns rows of column values into SOAP record XML, reads aggregate XML columns back into per-row
 * values, and sends the records in batches while logging outcomes to temporary SQL tables.
 * initialize must run first, because it sets the context, request parameters and connection
 * settings that nearly every other method reads. findRecordDefinition returns a schema tree;
 * buildRecord and setFieldValue walk that tree and grow a matching value tree, linking each
 * definition node to its value node through baseType, and buildAddRecords then serializes those
 * value trees. The shared results vector is cleared before each context.execute call and read
 * right after it, so calls that use it must not overlap. executeBulkOperation sends the records in
 * batches with a session-timeout retry, writes each outcome or job id to a temporary table, and
 * drops the source temporary table at the end.
 */
package AlneLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared helpers for building NetSuite record XML, resolving record metadata and running bulk operations through temporary tables.
 */
public class AbstractMetadataHandler
{
    /**
     * The first three arrays run in parallel: entry i of recordTypes, recordInternalPrefixes and
     * transactionTypes all describe the same record, and each holds 53 entries. For example,
     * JournalEntry sits at the same index as "_journal" and "Journal". Keep all three aligned when
     * you add or remove an entry.
     */
    protected static String[] recordTypes = new String[] { "AssemblyBuild", "AssemblyUnbuild", "Bill", "BillCCard", "BillPayment", "BinWorksheet",
        "BinTransfer", "CashRefund", "CashSale", "CCardRefund", "Check", "Commission", "CreditCard", "CreditMemo", "CurrencyRevaluation",
        "CustomerDeposit", "CustomerRefund", "CustomerPayment", "Deposit", "DepositApplication", "Estimate", "ExpenseReport",
        "InterCompanyJournalEntry", "InterCompanyTransferOrder", "InventoryAdjustment", "InventoryCostRevaluation", "InventoryCount",
        "InventoryDistribution", "InventoryTransfer", "InventoryWorksheet", "Invoice", "ItemFulfillment", "ItemReceipt", "JournalEntry",
        "Opportunity", "PaycheckJournal", "Payment", "PurchaseOrder", "Quote", "ReturnAuthorization", "SalesOrder", "SalesTaxPayment",
        "StatementCharge", "Transfer", "TransferOrder", "VendorBill", "VendorCredit", "VendorPayment", "VendorReturnAuthorization", "WorkOrder",
        "WorkOrderIssue", "WorkOrderCompletion", "WorkOrderClose" };
    /**
     * An empty entry means the record at that index has no internal prefix. Most prefixes start
     * with an underscore, but the two InterCompany entries do not.
     */
    protected static String[] recordInternalPrefixes = new String[] { "_assemblyBuild", "_assemblyUnbuild", "_bill", "", "_billPayment",
        "_binWorksheet", "_binTransfer", "_cashRefund", "_cashSale", "", "_check", "", "", "_creditMemo", "", "_customerDeposit",
        "_customerRefund", "_customerPayment", "_deposit", "_depositApplication", "_estimate", "_expenseReport",
        "interCompanyJournalEntry", "interCompanyTransferOrder", "_inventoryAdjustment", "", "", "", "_inventoryTransfer", "", "_invoice",
        "_itemFulfillment", "_itemReceipt", "_journal", "_opportunity", "_paycheckJournal", "_payment", "_purchaseOrder", "",
        "_returnAuthorization", "_salesOrder", "", "", "", "_transferOrder", "_vendorBill", "_vendorCredit", "_vendorPayment",
        "_vendorReturnAuthorization", "_workOrder", "_workOrderIssue", "_workOrderCompletion", "_workOrderClose" };
    /**
     * An empty entry means the record type at that index has no transaction type. Several record
     * types share "Sale", for example CashSale, Invoice and SalesOrder.
     */
    protected static String[] transactionTypes = new String[] { "AssemblyBuild", "", "", "", "", "", "", "Sale", "Sale", "", "", "", "", "Sale", "", "", "",
        "CustomerPayment", "Deposit", "", "Sale", "ExpenseReport", "", "", "InventoryAdjustment", "", "", "", "", "", "Sale", "ItemFulfillment",
        "ItemReceipt", "Journal", "Opportunity", "", "", "Purchase", "", "Sale", "Sale", "", "", "", "TransferOrder", "", "", "VendorPayment", "",
        "", "", "", "" };
    /**
     * The item arrays run in parallel, 24 entries each, aligned by index with itemPrefixes and the
     * three suffix arrays that follow. For example, NonInventoryResaleItem pairs with
     * "_nonInventoryItem" and "_forResale".
     */
    protected static String[] itemTypes = new String[] { "AssemblyItem", "DescriptionItem", "DiscountItem", "DownloadItem", "GiftCertificateItem",
        "InventoryItem", "ItemGroup", "KitItem", "LotNumberedAssemblyItem", "LotNumberedInventoryItem", "MarkupItem", "NonInventoryPurchaseItem",
        "NonInventoryResaleItem", "NonInventorySaleItem", "OtherChargePurchaseItem", "OtherChargeResaleItem", "OtherChargeSaleItem",
        "PaymentItem", "SerializedAssemblyItem", "SerializedInventoryItem", "ServicePurchaseItem", "ServiceResaleItem", "ServiceSaleItem",
        "SubtotalItem" };
    /**
     * Several item types share a prefix. The assembly, lot-numbered assembly and serialized
     * assembly entries all map to "_assembly", and the three inventory variants all map to
     * "_inventoryItem".
     */
    protected static String[] itemPrefixes = new String[] { "_assembly", "_description", "_discount", "_downloadItem", "_giftCertificateItem",
        "_inventoryItem", "_itemGroup", "_kit", "_assembly", "_inventoryItem", "_markup", "_nonInventoryItem", "_nonInventoryItem",
        "_nonInventoryItem", "_otherCharge", "_otherCharge", "_otherCharge", "_payment", "_assembly", "_inventoryItem", "_service",
        "_service", "_service", "_subtotal" };
    /**
     * Only the non-inventory, other-charge and service items have a purpose suffix, one each of
     * purchase, resale or sale. Every other entry is empty.
     */
    protected static String[] itemPurposeSuffixes = new String[] { "", "", "", "", "", "", "", "", "", "", "", "_forPurchase", "_forResale",
        "_forSale", "_forPurchase", "_forResale", "_forSale", "", "", "", "_forPurchase", "_forResale", "_forSale", "" };
    /**
     * An entry can hold several comma-separated alternatives, as InventoryItem and AssemblyItem do
     * with four costing suffixes. Lot-numbered and serialized variants have a single suffix.
     */
    protected static String[] itemSubtypeSuffixes = new String[] { "_standard,_average,_lifo,_fifo", "", "", "", "", "_standard,_average,_lifo,_fifo",
        "", "", "_lotNumbered", "_lotNumbered", "", "", "", "", "", "", "", "", "_serialized", "_serialized", "", "", "", "" };
    /**
     * All 24 entries are empty, so indexing this array for any item type gives an empty suffix.
     */
    protected static String[] itemExtraSuffixes = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "" };
    /**
     * Never assigned in this class, so it keeps the int default of 0 unless set elsewhere.
     * executeBulkOperation reads it as the batch size when no batchsize setting is present.
     */
    protected static int defaultBatchSize;
    /**
     * This manager is static, so every handler instance in the JVM acquires, renews and releases
     * session cookies through the same object.
     */
    protected static SessionManager sessionManager            = new SessionManager();
    /**
     * This vector is shared by every query and request the handler runs. Callers clear it before
     * each context.execute call and read it immediately afterwards, so a later call overwrites
     * what an earlier one left.
     */
    protected Vector                results                   = new Vector();
    protected RequestContext2 context                 = null;
    /**
     * This holds the caller's inputs plus the connection settings. It is reused for metadata
     * lookups (through "query:table") and for the "record#" list that bulk sends build up.
     */
    protected ItemFields            requestParams             = null;
    /**
     * This is the "_connection" template. The code reads version, maximumRequestRetries,
     * useasyncservices and batchsize from it.
     */
    protected ItemFields            connectionSettings        = null;
    /**
     * This is the number of extra attempts allowed after a session timeout, so up to maxRetries +
     * 1 sends happen in total. With the default of 2 that is three.
     */
    protected int                   maxRetries                = 2;

    /**
     * Must be called before any other instance method, because context, requestParams and
     * connectionSettings all start as null.
     */
    protected void initialize( RequestContext2 context )
        throws SearchException
    {
        this.context = context;

        // Copies the inputs into a fresh field set rather than using context.getInputs() directly,
        // so the later setValue and remove calls on requestParams change only this copy.
        requestParams = context.createItemFields();
        StringUtils.copyInto( context.getInputs(), requestParams, false );
        ConnectionUtil.applyConnection( context, requestParams );
        // The connection template is fetched after applyConnection has run on requestParams. The
        // two objects are separate: later code reads settings from connectionSettings and sends
        // requests with requestParams.
        connectionSettings = ( (LanguageService)context.getService( "language.service" ) ).getTemplate( "_connection" );

        // An empty setting keeps the default. A non-empty one is parsed with the current value as
        // the fallback, so text that cannot be parsed also leaves maxRetries at 2.
        if( !StringUtils.isEmpty( connectionSettings.getValue( "maximumRequestRetries" ) ) )
            maxRetries = StringUtils.toInt( connectionSettings.getValue( "maximumRequestRetries" ), maxRetries );
    }

    /**
     * Logs at level 2 through the named logger. An empty logger name makes this a no-op.
     */
    public void logMessage( RequestContext2 context, String message, String logger )
        throws SearchException
    {
        if( !StringUtils.isEmpty( logger ) )
            LogRegistry.getLogger( logger ).log( 2, message );
    }

    /**
     * Starts the retry chain at attempt 0. A session timeout is retried until the count reaches
     * maxRetries.
     */
    protected void execute( RecordResultSink operation, RequestContext2 context, ItemFields params, ColumnMetadataSource metadata )
        throws SearchException
    {
        executeWithRetry( operation, context, params, metadata, 0 );
    }

    /**
     * Each attempt acquires a cookie, runs the operation, and on a session timeout renews the
     * cookie and recurses. Example with maxRetries 2: attempts 0, 1 and 2 may each time out, and
     * the third timeout is rethrown. Because the retry happens inside the catch block, an outer
     * attempt's finally block releases its cookie only after the nested attempts return.
     */
    protected void executeWithRetry( RecordResultSink operation, RequestContext2 context, ItemFields params, ColumnMetadataSource metadata, int retryCount )
        throws SearchException
    {
        // Starting from an empty string means the finally block and the retry check both have a
        // value even when acquire itself throws. In that case the empty cookie blocks any retry.
        String cookie = "";

        try
        {
            // The cookie is put on the shared params, so the operation sees it only through
            // "cookies".
            cookie = sessionManager.acquire( context, params );
            params.setValue( "cookies", cookie );

            context.execute( operation, params, metadata );
        }
        catch( SearchException e )
        {
            // Only an exception message starting with the SESSION_TIMED_OUT code triggers a retry.
            // Any other error, or a timeout once retries are used up, propagates unchanged.
            if( StringUtils.getMessage( e ).startsWith( "Error Code: SESSION_TIMED_OUT" ) && ( retryCount < maxRetries ) && !StringUtils.isEmpty( cookie ) )
            {
                // Renews the same cookie before the recursive attempt. That attempt calls acquire
                // again and resets "cookies" itself.
                sessionManager.renew( cookie );

                executeWithRetry( operation, context, params, metadata, retryCount + 1 );
            }
            else
                throw e;
        }
        finally
        {
            // Runs on success, on rethrow and after a nested retry, so each acquire is matched by
            // a release. That includes the empty-cookie case when acquire failed.
            sessionManager.release( cookie );
        }

        // Reached only on success, so after a rethrown error the cookies value stays set on the
        // params.
        params.remove( "cookies" );
    }

    /**
     * Looks for a composite type whose base type is named "Record" and whose name equals
     * recordName, ignoring case. It then resolves base-type references across the definition's
     * children, and throws a 500 SearchException when no such type exists. buildRecord,
     * setFieldValue and the aggregate methods all navigate the tree this returns.
     */
    protected MetadataNode findRecordDefinition( String recordName )
        throws SearchException
    {
        // The catalog is keyed per connection version, so a different version setting can produce
        // a different type table.
        Hashtable        types       = new MetadataCatalog( context, connectionSettings.getValue( "version" ) ).getTypes(  );
        // This placeholder enumeration is replaced under the lock just below. It only keeps the
        // variable definitely assigned.
        Enumeration     enu         = new Hashtable(  ).keys(  );
        MetadataNode recordDefinition = null;

        // Only the key enumeration is taken while holding MetadataCatalog.lock. The lookups by key
        // happen after the lock is released.
        synchronized( MetadataCatalog.lock )
        {
            enu = types.keys(  );
        }

        // The first match in the enumeration order wins. Hashtable order is not insertion order,
        // so if two types matched case-insensitively, either could be chosen.
        while( enu.hasMoreElements(  ) )
        {
            MetadataNode node = (MetadataNode)types.get( (String)enu.nextElement(  ) );

            // A key of the catalog may hold other type kinds too, so all of the base-type,
            // composite and name checks are needed.
            if( ( node.baseType != null ) && node.baseType.name.equals( "Record" ) && ( node instanceof MetadataComposite ) && recordName.equalsIgnoreCase( node.name ) )
            {
                recordDefinition = node;

                break;
            }
        }

        // References are resolved only on the children, not on the record's own attributes. The
        // attributes are reached later through resolveReferences' walk into base composites.
        if( recordDefinition == null )
            throw new SearchException( "500", "Unable to find a definition for " + recordName + "." );
        else
            resolveReferences( ( (MetadataComposite)recordDefinition ).children );

        return recordDefinition;
    }

    /**
     * Walks the items and, where a node has no base type but names a record, links it to the
     * catalog entry keyed as "prefix:name". It then recurses into the attributes and
     * children of every base type along the chain and of the node itself. The catalog instance is
     * created fresh for each lookup.
     */
    private void resolveReferences( Vector items )
        throws SearchException
    {
        // Each item is resolved in place: its baseType field is filled, and its nested attributes
        // and children are visited recursively.
        for( int i = 0; i < items.size(  ); i++ )
        {
            MetadataNode item          = (MetadataNode)items.elementAt( i );
            // processParent drives the walk up the base-type chain. parent starts at the item
            // itself and moves one base composite up per pass.
            boolean         processParent = true;
            MetadataNode parent        = item;

            // A base type is filled only when it is still null and baseTypeName is non-empty. The
            // lookup key is the prefix and name joined by a colon, so prefix p and name T give
            // "p:T". A key missing from the catalog leaves baseType null.
            if( ( item.baseType == null ) && !StringUtils.isEmpty( item.baseTypeName ) && new MetadataCatalog( context, connectionSettings.getValue( "version" ) ).getTypes(  ).containsKey( item.baseTypePrefix + ":" + item.baseTypeName ) )
                item.baseType = (MetadataNode)new MetadataCatalog( context, connectionSettings.getValue( "version" ) ).getTypes(  ).get( item.baseTypePrefix + ":" + item.baseTypeName );

            // Follows baseType through consecutive composites, resolving each level's attributes
            // and children. The loop stops at the first level whose base is null or not composite.
            while( processParent == true )
            {
                if( ( parent.baseType != null ) && ( parent.baseType instanceof MetadataComposite ) )
                {
                    MetadataComposite baseComposite = (MetadataComposite)parent.baseType;

                    resolveReferences( baseComposite.attributes );
                    resolveReferences( baseComposite.children );
                    parent = baseComposite;
                }
                else
                    processParent = false;
            }

            // The item's own attributes and children are resolved after its base chain. Composite
            // items therefore end up with both inherited and local members linked.
            if( item instanceof MetadataComposite )
            {
                MetadataComposite composite = (MetadataComposite)item;

                resolveReferences( composite.attributes );
                resolveReferences( composite.children );
            }
        }
    }

    /**
     * Insertion sort: each entry goes before the first existing entry that compares greater, or at
     * the end. Duplicates are kept; equal entries stay in input order. Example:
     * {"b","a","b"} gives [a, b, b].
     */
    private Vector sortedNames( String[] input )
    {
        Vector output = new Vector(  );

        // Each input name is placed by a linear scan of the entries already sorted, so sorting n
        // names takes up to n*(n-1)/2 comparisons.
        for( int i = 0; i < input.length; i++ )
        {
            String currentEntry = input[i];
            boolean   inserted     = false;

            for( int j = 0; j < output.size(  ); j++ )
            {
                // compareTo is case-sensitive and compares UTF-16 code units, so uppercase letters
                // sort before lowercase: "B" comes before "a".
                if( currentEntry.compareTo( (String)output.elementAt( j ) ) < 0 )
                {
                    output.insertElementAt( currentEntry, j );
                    inserted = true;

                    break;
                }
            }

            // Reaching here means no existing entry was greater, so the name goes at the end. This
            // also covers the first name, when output is still empty.
            if( inserted == false )
                output.add( currentEntry );
        }

        return output;
    }

    /**
     * Builds a fresh value tree for one input row by walking the row's column names in sorted order.
     * Columns missing from fieldMap or with no InternalColumnName are ignored. The record
     * definition gets the new root as its base type, so the definition is changed in place on
     * every call.
     */
    protected MetadataNode buildRecord( ItemFields row, Hashtable fieldMap, MetadataNode recordDefinition )
        throws SearchException
    {
        // This new root is the value tree for this row alone. setFieldValue grows it beneath and
        // beside the definition nodes it mirrors.
        MetadataComposite metadataRoot = new MetadataComposite(  );
        String            columnName   = "";
        String            metadataPath    = "";
        String[]          fieldPath        = null;

        // Links the definition to the fresh root before any field is set. setFieldValue relies on
        // this link when it steps from a definition into its base and from a value node into the
        // value tree's base.
        recordDefinition.setBaseType( metadataRoot );

        // Sorting fixes the order in which columns are applied, which decides the order of
        // children created in the value tree.
        Vector columnNames = sortedNames( row.getNames(  ) );

        for( int i = 0; i < columnNames.size(  ); i++ )
        {
            // fieldMap keys are lower-cased by buildAddRecords, and the row's names are looked up
            // exactly as given.
            if( fieldMap.containsKey( (String)columnNames.elementAt( i ) ) )
            {
                ItemFields field = (ItemFields)fieldMap.get( (String)columnNames.elementAt( i ) );

                // The value is read from the row under the cleaned ColumnName, not under the key
                // that matched fieldMap.
                columnName   = StringUtils.cleanName( field.getValue( "ColumnName" ) );
                // InternalColumnName is a comma-separated path through the definition. A segment
                // may carry ".attr" to address an attribute of that element.
                metadataPath = field.getValue( "InternalColumnName" );

                // Columns with an empty internal path are skipped, so they never reach the XML.
                if( !StringUtils.isEmpty( metadataPath ) )
                {
                    String[]  pieces        = metadataPath.split( "," );
                    String    repeatingPath = metadataPath;
                    boolean   foundPath     = false;
                    String    pathRemainder = "";
                    String    rebuiltPath   = "";

                    // Finds the shortest prefix of the comma path that reaches a repeating
                    // element, that is, one with an occurrence other than "1". Any remainder is
                    // kept in pathRemainder and appended after the row index.
                    for( int j = 0; j < pieces.length; j++ )
                    {
                        // rebuiltPath grows one segment per pass. For "a,b,c" it is "a", then
                        // "a,b", then "a,b,c".
                        if( rebuiltPath.length(  ) > 0 )
                            rebuiltPath = rebuiltPath + ",";

                        rebuiltPath = rebuiltPath + pieces[j];

                        // Example: for "itemList,item,quantity", if "itemList" occurs once and
                        // "itemList,item" repeats, the loop stops at "itemList,item" and keeps
                        // ",quantity" as the remainder.
                        if( isRepeatingPath( rebuiltPath, recordDefinition ) != true )
                            continue;

                        foundPath = true;
                        repeatingPath = rebuiltPath;

                        // The remainder keeps its leading comma, so appending it after "#n"
                        // produces a well-formed path again.
                        if( repeatingPath.length(  ) < metadataPath.length(  ) )
                            pathRemainder = metadataPath.substring( repeatingPath.length(  ) );

                        break;
                    }

                    // Without a repeating element only the column's first value (index 0) is used,
                    // and any further values are ignored.
                    if( foundPath == false )
                        setFieldValue( metadataRoot, recordDefinition, metadataPath.split( "," ), row.getValueAt( columnName, 0 ), field.getValue( "internaltype" ) );
                    else
                    {
                        // Each value of the column becomes its own occurrence. row.count gives how
                        // many values to write, and j + 1 numbers them starting at 1.
                        for( int j = 0; j < row.count( columnName ); j++ )
                        {
                            // Example from above: j = 0 gives "itemList,item#1,quantity". The "#1"
                            // keeps occurrences apart as separately named value nodes until
                            // stripFieldPathSuffix trims them back to "item".
                            fieldPath = ( repeatingPath + "#" + ( j + 1 ) + pathRemainder ).split( "," );
                            setFieldValue( metadataRoot, recordDefinition, fieldPath, row.getValueAt( columnName, j ), field.getValue( "internaltype" ) );
                        }
                    }
                }
            }
        }

        return metadataRoot;
    }

    /**
     * Produces a customFieldList block for one row from the custom columns, using only each
     * column's first value. Scalar types are written as they are met. Select-like types
     * (_listRecord, _document, _image) are collected by addReferenceValue and written after the
     * scalars. An empty string comes back when the row has none of these columns.
     */
    protected String buildCustomFieldsXml( ItemFields row, Vector customColumns, String recordPrefix )
        throws SearchException
    {
        // Keyed by the leading reference path, so several columns addressing parts of the same
        // select field merge into one value element.
        Hashtable  selectFields = new Hashtable(  );
        StringBuilder sb           = new StringBuilder(  );
        String     columnName   = "";
        String     internalName = "";
        String     dataType       = "";
        String     fieldValue   = "";

        for( int i = 0; i < customColumns.size(  ); i++ )
        {
            ItemFields field = (ItemFields)customColumns.elementAt( i );

            columnName = StringUtils.cleanName( field.getValue( "ColumnName" ) );

            // A column with no value in the row contributes nothing and does not open the wrapper
            // element.
            if( row.count( columnName ) > 0 )
            {
                internalName = field.getValue( "InternalColumnName" );
                dataType     = field.getValue( "SystemDataType" );
                fieldValue   = row.getValueAt( columnName, 0 );

                // Any text is normalised to "true" or "false", and text that StringUtils.toBoolean
                // cannot read becomes "false".
                if( dataType.equalsIgnoreCase( "boolean" ) )
                    fieldValue = StringUtils.toBoolean( fieldValue, false ) ? "true" : "false";

                // Date and datetime values are parsed, moved to UTC and written with a trailing
                // "Z". A time of 14:30 at UTC+2, for example, becomes 12:30:00Z.
                if( dataType.equalsIgnoreCase( "datetime" ) || dataType.equalsIgnoreCase( "date" ) )
                {
                    String formatting = "yyyy-MM-dd'T'HH:mm:ss";
                    DateValue dt = ( DateValue.parse( fieldValue ) ).toUtc(  );

                    fieldValue = dt.format( formatting ) + "Z";
                }

                // The opening tag is written lazily when the first present column appears,
                // whatever its type. Select-only rows therefore still get the wrapper.
                if( sb.length(  ) == 0 )
                    sb.append(  "        <" + recordPrefix + ":customFieldList>\r\n" );

                String fieldType = "";
                String type        = field.getValue( "internaltype" );

                // These three internal types are written as references to records, and every other
                // internal type maps to a typed scalar ref.
                if( !type.equals( "_listRecord" ) && !type.equals( "_document" ) && !type.equals( "_image" ) )
                {
                    if( type.equals( "_datetime" ) || type.equals( "_date" ) || type.equals( "_timeOfDay" ) )
                        fieldType = "DateCustomFieldRef";
                    else if( type.equals( "_currency" ) || type.equals( "_decimalNumber" ) || type.equals( "_percent" ) )
                        fieldType = "DoubleCustomFieldRef";
                    else if( type.equals( "_checkBox" ) )
                        fieldType = "BooleanCustomFieldRef";
                    else if( type.equals( "_integerNumber" ) )
                        fieldType = "LongCustomFieldRef";
                    else
                        fieldType = "StringCustomFieldRef";

                    // The value is escaped for XML, and the column's internalid becomes the
                    // field's internalId attribute.
                    sb.append( String.format( "          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\"><platformCore:value>%3$s</platformCore:value></platformCore:customField>\r\n", field.getValue( "internalid" ), fieldType, StringUtils.escapeXml( fieldValue ) ) );
                }
                else
                {
                    fieldType = "SelectCustomFieldRef";

                    // A bare name with neither separator is treated as the referenced record's
                    // name. "category" becomes "category,name", for example, so addReferenceValue
                    // can split it.
                    if( ( internalName.indexOf( "," ) == -1 ) && ( internalName.indexOf( "." ) == -1 ) )
                        internalName = internalName + ",name";

                    // The column's internalid and the SelectCustomFieldRef type are stored only
                    // when the first column for this leading path creates the entry.
                    addReferenceValue( internalName, selectFields, fieldValue, field.getValue( "internalid" ), fieldType );
                }
            }
        }

        // Hashtable enumeration order is not insertion order, so select fields may come out in a
        // different order from the columns.
        Enumeration enu = selectFields.keys();

        while( enu.hasMoreElements() )
        {
            CustomFieldValue customField = (CustomFieldValue)selectFields.get( enu.nextElement() );
            String           idAttr        = "";
            String           externalAttr  = "";
            String           typeAttr      = "";
            String           content       = "";

            // Each id, external id, type id and name part is written only when addReferenceValue
            // filled it from a column. Parts never filled keep the object's initial values.
            if( !customField.internalId.equals( "" ) )
                idAttr = "platformCore:internalId=\"" + StringUtils.escapeXml( customField.internalId ) + "\" ";

            if( !customField.externalId.equals( "" ) )
                externalAttr = "platformCore:externalId=\"" + StringUtils.escapeXml( customField.externalId ) + "\" ";

            if( !customField.externalId.equals( "" ) )
                typeAttr = "platformCore:typeId=\"" + StringUtils.escapeXml( customField.typeId ) + "\" ";

            if( !customField.nameValue.equals( "" ) )
                content = "<platformCore:name>" + StringUtils.escapeXml( customField.nameValue ) + "</platformCore:name>";

            // Each select field becomes a customField element whose single value element carries
            // the collected reference attributes and an optional name child.
            sb.append( String.format( "          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\">\r\n", customField.refInternalId, customField.refType ) );
            sb.append( String.format( "            <platformCore:value %1$s%2$s%3$s>%4$s</platformCore:value>\r\n", idAttr, externalAttr, typeAttr, content ) );
            sb.append( "          </platformCore:customField>\r\n" );
        }

        // The closing tag is written only if an opening one was, which keeps the result either
        // empty or balanced.
        if( sb.length(  ) > 0 )
            sb.append( "        </" + recordPrefix + ":customFieldList>\r\n" );

        return sb.toString(  );
    }

    /**
     * Returns one platformMsgs:record XML string per row. Columns flagged iscustom go to
     * the customFieldList; all others are mapped by lower-cased column name through the record
     * definition. The namespace table is shared across all rows, and each record's own prefix is
     * added to it.
     */
    protected Vector buildAddRecords( Vector columns, MetadataNode recordDefinition, Vector rows, String typeName, String uri,
                                      String recTypeName, String recTypeId )
        throws SearchException
    {
        // recordTrees and customFieldXmls are index-aligned, so entry i of each belongs to row i.
        Vector     records       = new Vector(  );
        Vector     recordTrees   = new Vector(  );
        Vector     customFieldXmls = new Vector(  );
        Vector     customColumns = new Vector(  );
        Hashtable     fieldMap      = new Hashtable(  );
        ItemFields    field         = null;
        MetadataNode record        = null;
        String        recordXml      = "";
        String        customFieldXml = "";

        // Partitions the columns once for every row: columns flagged iscustom go to the custom
        // list and all others go into the lower-cased name map.
        for( int i = 0; i < columns.size(  ); i++ )
        {
            field = (ItemFields)columns.elementAt( i );

            if( StringUtils.toBoolean( field.getValue( "iscustom" ), false ) == true )
                customColumns.add( field );
            else
                fieldMap.put( field.getValue( "columnname" ).toLowerCase(  ), field );
        }

        // Every row is built against the same recordDefinition. buildRecord re-points the
        // definition's base type each time, but each returned tree is kept here.
        for( int i = 0; i < rows.size(  ); i++ )
        {
            field   = (ItemFields)rows.elementAt( i );
            record  = buildRecord( field, fieldMap, recordDefinition );
            // The custom field XML is built before the suffix strip, and it uses the prefix that
            // the built root reports.
            customFieldXml = buildCustomFieldsXml( field, customColumns, record.prefix );

            // Removes the "#n" occurrence markers so element names are plain schema names before
            // serialization.
            stripFieldPathSuffix( record );

            recordTrees.add( record );
            customFieldXmls.add( customFieldXml );
        }

        // Seeding these prefixes means child elements never redeclare them, because
        // namespaceDeclaration emits only prefixes not yet in the table.
        Hashtable namespaces = new Hashtable(  );
        String version     = connectionSettings.getValue( "version" );

        namespaces.put( "platformMsgs", String.format( "urn:messages_%1$s.platform.webservices.netsuite.com", new Object[] { version } ) );
        namespaces.put( "platformCore", String.format( "urn:core_%1$s.platform.webservices.netsuite.com", new Object[] { version } ) );
        namespaces.put( "platformCommon", String.format( "urn:common_%1$s.platform.webservices.netsuite.com", new Object[] { version } ) );

        for( int i = 0; i < recordTrees.size(  ); i++ )
        {
            StringBuilder buffer = new StringBuilder(  );

            record  = (MetadataNode)recordTrees.elementAt( i );
            customFieldXml = (String)customFieldXmls.elementAt( i );

            // The record's prefix is added before its children are written, because the record
            // element declares it itself (see the format below). The table is shared across rows,
            // so the entry stays for later records.
            namespaces.put( record.prefix, record.namespaceUri );

            String attributes = "";

            // Children come from the value tree's root. Root attributes with a non-empty value are
            // written on the record element with the platformCore prefix.
            if( record instanceof MetadataComposite )
            {
                MetadataComposite composite = (MetadataComposite)record;

                for( int j = 0; j < composite.children.size(  ); j++ )
                {
                    MetadataNode child = (MetadataNode)composite.children.elementAt( j );

                    buffer.append( serializeElement( child, "        ", namespaces, true ) );
                }

                // Attributes are collected after the children. Only the string goes into the
                // record tag, so the order of the two loops has no effect on the output.
                for( int j = 0; j < composite.attributes.size(  ); j++ )
                {
                    MetadataNode attribute = (MetadataNode)composite.attributes.elementAt( j );

                    if( !StringUtils.isEmpty( attribute.value ) )
                        attributes += " platformCore:" + attribute.name + "=\"" + StringUtils.escapeXml( attribute.value ) + "\"";
                }
            }

            // The id comes from the request input, not the row, so every record built in one call
            // carries the same internalId attribute, or none when the input is empty.
            String idField      = "";

            // The internalid value is not XML-escaped here.
            if( StringUtils.isEmpty( context.getInput( "internalid" ) ) == true )
                idField = "";
            else
                idField = "internalId=\"" + context.getInput( "internalid" ) + "\"";

            // Custom records also carry a recType element with recTypeId and recTypeName; the
            // CustomRecord form does not write the record-level attributes.
            if( !typeName.equals( "CustomRecord" ) )
            {
                // Arguments in order: id attribute, type prefix and name, namespace prefix and
                // uri, record attributes, child elements, then the custom field list.
                recordXml = String.format( "      <platformMsgs:record %1$s xsi:type=\"%2$s:%3$s\" xmlns:%4$s=\"%5$s\"%6$s>\r\n%7$s%8$s      </platformMsgs:record>\r\n", idField, record.prefix, typeName, record.prefix, uri, attributes, buffer.toString(  ), customFieldXml );
            }
            else
            {
                // Here the record's own prefix also qualifies the recType element, which holds
                // recTypeId and recTypeName.
                recordXml = String.format( "      <platformMsgs:record %1$s xsi:type=\"%2$s:%3$s\" xmlns:%4$s=\"%5$s\">\r\n        <%6$s:recType internalId=\"%7$s\"><platformCore:name>%8$s</platformCore:name></%9$s:recType>\r\n%10$s%11$s      </platformMsgs:record>\r\n", idField, record.prefix, typeName, record.prefix, uri, record.prefix, recTypeId, recTypeName, record.prefix, buffer.toString(  ), customFieldXml );
            }

            records.add( recordXml );
        }

        return records;
    }

    /**
     * Serializes one value-tree node. When writeOpenTag is true it writes the start tag with any
     * needed xmlns and xsi:type, attributes from the base chain, the content, and the end tag.
     * When it is false only the content is written. Namespaces declared here are removed from the
     * shared table before returning, so a declaration applies only inside this element.
     */
    private String serializeElement( MetadataNode node, String indentation, Hashtable namespaces, boolean writeOpenTag )
    {
        Vector        newNamespaces = new Vector(  );
        StringBuilder buffer        = new StringBuilder(  );
        String        prefix        = "";
        String        typeAttribute = "";
        boolean       hasMarkup     = false;

        // The element's own prefix, used for both the start and end tag.
        prefix  = node.prefix;

        if( writeOpenTag == true )
        {
            // A non-empty declaration means this element introduced the prefix, so it must be
            // removed again when the element closes.
            String namespaceDeclaration = namespaceDeclaration( node, namespaces );

            if( namespaceDeclaration.length(  ) > 0 )
                newNamespaces.add( prefix );

            typeAttribute = "";

            // Built-in xsd types get no xsi:type. A node typed xsd:string, for example, is written
            // without the attribute, while any other prefixed type is named explicitly.
            if( !StringUtils.isEmpty( node.typeName ) && !StringUtils.isEmpty( node.typePrefix ) && !node.typePrefix.equals( "xsd" ) )
                typeAttribute = typeAttribute + " xsi:type=\"" + node.typePrefix + ":" + node.typeName + "\"";

            buffer.append( indentation + "<" + prefix + ":" + node.name + namespaceDeclaration + typeAttribute );

            // Attributes are appended after the xsi:type and before the closing ">".
            buffer.append( serializeAttributes( node, namespaces, newNamespaces ) );
            buffer.append( ">" );
        }

        // A non-empty value takes precedence over children, so a node with both writes only its
        // value.
        if( node.value.length(  ) > 0 )
        {
            // Plain values are escaped. Aggregate values were built as XML by
            // resolveAggregateValues, so they are written raw, followed by the indentation for the
            // end tag.
            if( node.aggregate == false )
                buffer.append( StringUtils.escapeXml( node.value ) );
            else
                buffer.append( node.value + indentation );
        }
        else
        {
            // Writes the node's own children first, then those of its base composite, each
            // indented two more spaces. A line break comes before the first child of each group.
            if( node instanceof MetadataComposite )
            {
                MetadataComposite composite = (MetadataComposite)node;

                for( int i = 0; i < composite.children.size(  ); i++ )
                {
                    if( i == 0 )
                        buffer.append( "\r\n" );

                    MetadataNode child = (MetadataNode)composite.children.elementAt( i );

                    buffer.append( serializeElement( child, "  " + indentation, namespaces, true ) );

                    hasMarkup = true;
                }
            }

            // The value tree keeps some members on the base composite created by setFieldValue, so
            // both must be written to give the full element.
            if( ( node.baseType != null ) && ( node.baseType instanceof MetadataComposite ) )
            {
                MetadataComposite baseComposite = (MetadataComposite)node.baseType;

                for( int i = 0; i < baseComposite.children.size(  ); i++ )
                {
                    if( i == 0 )
                        buffer.append( "\r\n" );

                    MetadataNode child = (MetadataNode)baseComposite.children.elementAt( i );
                    buffer.append( serializeElement( child, "  " + indentation, namespaces, true ) );

                    hasMarkup = true;
                }
            }

            // The end tag is indented only when nested elements were written. A leaf closes on the
            // same line as its text.
            if( ( writeOpenTag == true ) && ( hasMarkup == true ) )
                buffer.append( indentation );
        }

        if( writeOpenTag == true )
            buffer.append( "</" + prefix + ":" + node.name + ">" + "\r\n" );

        // Pops the prefixes this element declared or claimed, so sibling elements declare them
        // again if they need them.
        for( int i = 0; i < newNamespaces.size(  ); i++ )
            namespaces.remove( (String)newNamespaces.elementAt( i ) );

        return buffer.toString(  );
    }

    /**
     * Attributes from the base chain are written before the node's own, because the recursion
     * returns first. Only attributes with a non-empty value are written.
     */
    private String serializeAttributes( MetadataNode node, Hashtable namespaces, Vector newNamespaces )
    {
        StringBuilder buffer = new StringBuilder(  );

        // The recursion covers every base level, so attributes set on a value tree's base
        // composite appear on the element.
        if( node.baseType != null )
            buffer.append( serializeAttributes( node.baseType, namespaces, newNamespaces ) );

        if( node instanceof MetadataComposite )
        {
            MetadataComposite composite = (MetadataComposite)node;

            for( int i = 0; i < composite.attributes.size(  ); i++ )
            {
                MetadataNode attribute = (MetadataNode)composite.attributes.elementAt( i );

                if( !StringUtils.isEmpty( attribute.value ) )
                {
                    // When the node's prefix is already declared, the attribute's own prefix is
                    // declared if needed, and the node's prefix is recorded so the enclosing
                    // serializeElement removes it from the table on close.
                    if( namespaces.containsKey( node.prefix ) == true )
                    {
                        buffer.append( namespaceDeclaration( attribute, namespaces ) );

                        newNamespaces.add( node.prefix );
                    }

                    // The attribute carries the attribute node's prefix, not the element's, and
                    // its value is escaped.
                    buffer.append( " " + attribute.prefix + ":" + attribute.name + "=\"" + StringUtils.escapeXml( attribute.value ) + "\"" );
                }
            }
        }

        return buffer.toString(  );
    }

    /**
     * Declares a prefix only on first sight and records it in the shared table as a side effect.
     * Callers must undo entries they add, as serializeElement and serializeXmlElement do through
     * newNamespaces.
     */
    private String namespaceDeclaration( MetadataNode node, Hashtable namespaces )
    {
        String        namespace   = node.namespaceUri;
        String        prefix      = node.prefix;
        String        declaration = "";

        // Example: for prefix p with uri u, the first call returns ` xmlns:p="u"` and a second
        // call with p still in the table returns an empty string.
        if( namespaces.containsKey( prefix ) == false )
        {
            namespaces.put( prefix, namespace );

            declaration = " xmlns:" + prefix + "=\"" + namespace + "\"";
        }

        return declaration;
    }

    /**
     * Removes the "#n" occurrence marker that buildRecord adds, throughout a value tree. "item#2"
     * becomes "item", and the walk covers attributes, children and the base chain.
     */
    protected void stripFieldPathSuffix( MetadataNode node )
    {
        // Only a '#' after the first character counts, so a name starting with '#' is left as it
        // is.
        if( node.name.indexOf( "#" ) > 0 )
        {
            String name = node.name;

            node.name = name.substring( 0, name.indexOf( "#" ) );
        }

        // Attributes are visited as well as children, because setFieldValue can create attribute
        // nodes from numbered segments.
        if( node instanceof MetadataComposite )
        {
            MetadataComposite composite = (MetadataComposite)node;

            for( int i = 0; i < composite.attributes.size(  ); i++ )
                stripFieldPathSuffix( (MetadataNode)composite.attributes.elementAt( i ) );

            for( int i = 0; i < composite.children.size(  ); i++ )
                stripFieldPathSuffix( (MetadataNode)composite.children.elementAt( i ) );
        }

        // The base chain holds members that setFieldValue placed on base composites, so those also
        // need stripping.
        if( node.baseType != null )
            stripFieldPathSuffix( node.baseType );
    }

    /**
     * Builds flat platformInsert records without using a definition tree. A plain internal name
     * becomes a direct element, a dotted or comma path becomes a reference element, and custom
     * columns go into a customFieldList. Each row yields one XML string, in row order.
     */
    protected Vector buildInsertRecords( Vector columns, String typeName, String uri, String recTypeName, String recTypeId, Vector rows )
        throws SearchException
    {
        Vector     records       = new Vector(  );
        ItemFields row          = null;
        String     idField      = "";
        String     fieldType    = "";

        for( int i = 0; i < rows.size(  ); i++ )
        {
            // These per-row buffers are recreated on each pass, so no field or reference carries
            // over from one row to the next.
            Hashtable referenceFields    = new Hashtable(  );
            Hashtable selectFields       = new Hashtable(  );
            StringBuilder fieldXml       = new StringBuilder(  );
            StringBuilder customFieldXml = new StringBuilder(  );
            String        columnName   = "";
            String        dataType     = "";
            String        internalName = "";
            String        fieldValue   = "";

            row = (ItemFields)rows.elementAt( i );

            // Unlike buildAddRecords, the id here comes from the row itself, and it is inserted
            // without escaping.
            if( StringUtils.isEmpty( row.getValue( "internalid" ) ) == true )
                idField = "";
            else
                idField = "internalId=\"" + row.getValue( "internalid" ) + "\"";

            for( int j = 0; j < columns.size(  ); j++ )
            {
                ItemFields column = (ItemFields)columns.elementAt( j );

                columnName = column.getValue( "ColumnName" );

                // Columns the row does not hold (null) are skipped entirely, while an empty string
                // is still written as an empty element.
                if( row.getValue( StringUtils.cleanName( columnName ) ) == null )
                    continue;

                fieldValue   = row.getValue( StringUtils.cleanName( columnName ) );
                dataType     = column.getValue( "SystemDataType" );
                internalName = column.getValue( "InternalColumnName" );

                // The boolean and date normalisation is the same as in buildCustomFieldsXml, so
                // "yes"-like text and local times are converted before either branch uses them.
                if( dataType.equalsIgnoreCase( "boolean" ) )
                    fieldValue = StringUtils.toBoolean( fieldValue, false ) ? "true" : "false";

                if( dataType.equalsIgnoreCase( "datetime" ) || dataType.equalsIgnoreCase( "date" ) )
                {
                    String    pattern = "yyyy-MM-dd'T'HH:mm:ss";
                    DateValue dt      = ( DateValue.parse( fieldValue ) ).toUtc(  );

                    fieldValue = dt.format( pattern ) + "Z";
                }

                // The iscustom flag decides between record-level fields and entries in the custom
                // field list.
                if( StringUtils.toBoolean( column.getValue( "iscustom" ), false ) == false )
                {
                    // "memo", for example, becomes `<platformInsert:memo>` with the escaped value.
                    // "entity.internalid" goes through addReferenceValue and becomes an attribute
                    // of an entity element.
                    if( ( internalName.indexOf( "_" ) == -1 ) && ( internalName.indexOf( "." ) == -1 ) && ( internalName.indexOf( "," ) == -1 ) )
                    {
                        fieldXml.append( String.format( "        <platformInsert:%1$s>%2$s</platformInsert:%1$s>\r\n", internalName, StringUtils.escapeXml( fieldValue ) ) );
                    }
                    else
                        addReferenceValue( internalName, referenceFields, fieldValue, "", "" );
                }
                else
                {
                    // The list wrapper opens with the first custom column in the row and closes
                    // after the select fields below.
                    if( customFieldXml.length(  ) == 0 )
                        customFieldXml.append( "        <platformInsert:customFieldList>\r\n" );

                    fieldType = "";

                    String type = column.getValue( "internaltype" );

                    // The internal type picks the ref type in the same way as
                    // buildCustomFieldsXml.
                    if( !type.equals( "_listRecord" ) && !type.equals( "_document" ) && !type.equals( "_image" ) )
                    {
                        if( type.equals( "_datetime" ) || type.equals( "_date" ) || type.equals( "_timeOfDay" ) )
                            fieldType = "DateCustomFieldRef";
                        else if( type.equals( "_currency" ) || type.equals( "_decimalNumber" ) || type.equals( "_percent" ) )
                            fieldType = "DoubleCustomFieldRef";
                        else if( type.equals( "_checkBox" ) )
                            fieldType = "BooleanCustomFieldRef";
                        else if( type.equals( "_integerNumber" ) )
                            fieldType = "LongCustomFieldRef";
                        else
                            fieldType = "StringCustomFieldRef";

                        customFieldXml.append( String.format( "          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\"><platformCore:value>%3$s</platformCore:value></platformCore:customField>\r\n", column.getValue( "internalid" ), fieldType, StringUtils.escapeXml( fieldValue ) ) );
                    }
                    else
                    {
                        fieldType = "SelectCustomFieldRef";

                        // A bare select name becomes "name,name"-style path "x,name", so the value
                        // is taken as the referenced record's name.
                        if( ( internalName.indexOf( "," ) == -1 ) && ( internalName.indexOf( "." ) == -1 ) )
                            internalName = internalName + ",name";

                        addReferenceValue( internalName, selectFields, fieldValue, column.getValue( "internalid" ), fieldType );
                    }
                }
            }

            // Select fields are written inside the still-open custom list. The loop runs in
            // Hashtable order, not column order.
            Enumeration enu = selectFields.keys();

            while( enu.hasMoreElements() )
            {
                CustomFieldValue customFieldValue = (CustomFieldValue)selectFields.get( enu.nextElement() );
                String           internalIdField  = "";
                String           externalIdField  = "";
                String           typeField        = "";
                String           nameField        = "";

                if( !customFieldValue.internalId.equals( "" ) )
                    internalIdField = "platformCore:internalId=\"" + StringUtils.escapeXml( customFieldValue.internalId ) + "\" ";

                if( !customFieldValue.externalId.equals( "" ) )
                    externalIdField = "platformCore:externalId=\"" + StringUtils.escapeXml( customFieldValue.externalId ) + "\" ";

                if( !customFieldValue.externalId.equals( "" ) )
                    typeField = "platformCore:typeId=\"" + StringUtils.escapeXml( customFieldValue.typeId ) + "\" ";

                if( !customFieldValue.nameValue.equals( "" ) )
                    nameField = "<platformCore:name>" + StringUtils.escapeXml( customFieldValue.nameValue ) + "</platformCore:name>";

                customFieldXml.append( String.format( "          <platformCore:customField platformCore:internalId=\"%1$s\" xsi:type=\"platformCore:%2$s\">\r\n", customFieldValue.refInternalId, customFieldValue.refType ) );
                customFieldXml.append( String.format( "            <platformCore:value %1$s%2$s%3$s>%4$s</platformCore:value>\r\n", internalIdField, externalIdField, typeField, nameField ) );
                customFieldXml.append( String.format( "          </platformCore:customField>\r\n" ) );
            }

            // The close tag is added only when the list was opened, either by a custom column or
            // by select fields, which always follow one.
            if( customFieldXml.length(  ) > 0 )
                customFieldXml.append( "        </platformInsert:customFieldList>\r\n" );

            // References are written after the plain fields, so in the record the reference
            // elements come after the plain elements.
            enu = referenceFields.keys();

            while( enu.hasMoreElements() )
            {
                CustomFieldValue reference = (CustomFieldValue)referenceFields.get( enu.nextElement() );
                String     internalIdField  = "";
                String     externalIdField  = "";
                String     typeField        = "";
                String     nameField        = "";

                if( !reference.internalId.equals( "" ) )
                    internalIdField = "platformCore:internalId=\"" + StringUtils.escapeXml( reference.internalId ) + "\" ";

                if( !reference.externalId.equals( "" ) )
                    externalIdField = "platformCore:externalId=\"" + StringUtils.escapeXml( reference.externalId ) + "\" ";

                // Plain references use a platformCore:type attribute, while custom select values
                // use platformCore:typeId.
                if( !reference.externalId.equals( "" ) )
                    typeField = "platformCore:type=\"" + StringUtils.escapeXml( reference.typeId ) + "\" ";

                if( !reference.nameValue.equals( "" ) )
                    nameField = "<platformCore:name>" + StringUtils.escapeXml( reference.nameValue ) + "</platformCore:name>";

                // The element is named after the leading path. For "entity.internalid" that is
                // platformInsert:entity, with the collected parts as attributes and an optional
                // name child.
                fieldXml.append( String.format( "        <platformInsert:%1$s %2$s%3$s%4$s>%5$s</platformInsert:%1$s>\r\n", reference.fieldName, internalIdField, externalIdField, typeField, nameField ) );
            }

            String recordXml = "";

            // The CustomRecord form adds a recType element from recTypeId and recTypeName ahead of
            // the fields.
            if( !typeName.equals( "CustomRecord" ) )
                recordXml = String.format( "      <platformMsgs:record %1$s xsi:type=\"platformInsert:%2$s\" xmlns:platformInsert=\"%3$s\">\r\n%4$s%5$s      </platformMsgs:record>\r\n", idField, typeName, uri, fieldXml.toString(  ), customFieldXml.toString(  ) );
            else
                recordXml = String.format( "      <platformMsgs:record %1$s xsi:type=\"platformInsert:%2$s\" xmlns:platformInsert=\"%3$s\">\r\n        <platformInsert:recType internalId=\"%4$s\"><platformCore:name>%5$s</platformCore:name></platformInsert:recType>\r\n%6$s%7$s      </platformMsgs:record>\r\n", idField, typeName, uri, recTypeId, recTypeName, fieldXml.toString(  ), customFieldXml.toString(  ) );

            records.add( recordXml );
        }

        return records;
    }

    /**
     * Splits a path into a leading element and a part, then stores the value on the
     * CustomFieldValue for that element, creating it on first use. "entity.internalid" gives
     * leading "entity" and part "internalid". "category,name" gives "category" and "name". The
     * part must be name, type, typeid, externalid or internalid, ignoring case, or an
     * InvalidCriteriaException is thrown.
     */
    private void addReferenceValue( String referenceFieldPath, Hashtable references, String value, String refInternalId, String refType )
        throws SearchException
    {
        // Rejects more than one dot, more than one comma, or a mix of both. "a.b.c", "a,b,c" and
        // "a.b,c" all throw the same error.
        if ( ( referenceFieldPath.indexOf( "." ) != -1 ) && ( referenceFieldPath.indexOf( "." ) != referenceFieldPath.lastIndexOf( "." ) ) )
            throw new InvalidCriteriaException( "There was an error reading information about the columns." );
        else if ( ( referenceFieldPath.indexOf( "," ) != -1 ) && ( referenceFieldPath.indexOf( "," ) != referenceFieldPath.lastIndexOf( "," ) ) )
            throw new InvalidCriteriaException( "There was an error reading information about the columns." );
        else if ( ( referenceFieldPath.indexOf( "," ) > -1 ) && ( referenceFieldPath.indexOf( "." ) > -1 ) )
            throw new InvalidCriteriaException( "There was an error reading information about the columns." );

        String leadingPath = referenceFieldPath;
        String partName    = referenceFieldPath;

        // With a dot, the split happens at the dot. Otherwise it happens at the last comma, which
        // is the only comma once the checks above have passed.
        if( referenceFieldPath.indexOf( "." ) > -1 )
        {
            leadingPath = referenceFieldPath.substring( 0, referenceFieldPath.indexOf( "." ) );
            partName    = referenceFieldPath.substring( referenceFieldPath.indexOf( "." ) + 1 );
        }
        else
        {
            leadingPath = leadingPath.substring( 0, leadingPath.lastIndexOf( "," ) );
            partName    = referenceFieldPath.substring( referenceFieldPath.lastIndexOf( "," ) + 1 );
        }

        CustomFieldValue reference = null;

        // A second column for the same leading path updates the existing entry. The refInternalId
        // and refType stored when the entry was created stay unchanged.
        if( references.containsKey( leadingPath ) )
            reference = (CustomFieldValue)references.get( leadingPath );
        else
        {
            // The entry is keyed and named by the leading path, which later becomes the element
            // name or customField grouping.
            reference               = new CustomFieldValue(  );
            reference.fieldName     = leadingPath;
            reference.refInternalId = refInternalId;
            reference.refType       = refType;

            references.put( leadingPath, reference );
        }

        //Not case sensitive
        if( partName.equalsIgnoreCase( "name" ) )
            reference.nameValue = value;
        else if( ( partName.equalsIgnoreCase( "type" ) ) || ( partName.equalsIgnoreCase( "typeid" ) ) )
            reference.typeId = value;
        else if( partName.equalsIgnoreCase( "externalid" ) )
            reference.externalId = value;
        else if( partName.equalsIgnoreCase( "internalid" ) )
            reference.internalId = value;
        else
            throw new InvalidCriteriaException( "There was an error reading information about the columns." );
    }

    /**
     * Walks fieldPath through the definition tree (recordDefinition) and the value tree
     * (metadataRoot) step by step, finding or creating the value node for each segment, and stores
     * fieldValue on the last one. When a segment is missing at the current level, both cursors
     * move into their base types and the segment is retried. A 500 error is thrown when no base
     * remains. The fieldPath array is modified in place, and callers pass a freshly split array.
     */
    protected void setFieldValue( MetadataNode metadataRoot, MetadataNode recordDefinition, String[] fieldPath, String fieldValue, String columnType )
        throws SearchException
    {
        // Holds the most recent value node. After the loop it is the node that receives the value.
        MetadataNode valueNode  = new MetadataNode(  );
        boolean      isAttr     = false;

        // A path starting with internalid or externalid addresses a record attribute, so the
        // search begins among attributes instead of children.
        if( ( fieldPath[0].toLowerCase(  ).equals( "internalid" ) ) || ( fieldPath[0].toLowerCase(  ).equals( "externalid" ) ) )
            isAttr = true;

        // i is decremented in two places to repeat a segment: after stepping into a base type, and
        // after turning "a.b" into "b" for its attribute half.
        for( int i = 0; i < fieldPath.length; i++ )
        {
            boolean found      = false;
            String  targetName = fieldPath[i];

            // "item#2" matches the definition named "item", while the value node keeps the full
            // "item#2" name so occurrences stay apart.
            if( targetName.indexOf( "#" ) > 0 )
                targetName = targetName.substring( 0, targetName.indexOf( "#" ) );

            // Attribute mode looks only at the attributes of the current definition level.
            if( ( recordDefinition instanceof MetadataComposite ) && ( isAttr == true ) )
            {
                found = false;

                MetadataComposite composite = (MetadataComposite)recordDefinition;

                for( int j = 0; j < composite.attributes.size(  ); j++ )
                {
                    MetadataNode attribute = (MetadataNode)composite.attributes.elementAt( j );

                    if( attribute.name.equals( targetName ) == false )
                        continue;

                    recordDefinition = attribute;
                    found          = true;

                    break;
                }

                // When the attribute is not at this level, its base composite is searched next, on
                // the retried pass.
                if( found == false )
                {
                    // The value cursor moves to its own base type as well. If that base is
                    // missing, a new composite is created and linked, so the value tree mirrors
                    // the definition's base chain.
                    if( ( composite.baseType != null ) && ( composite.baseType instanceof MetadataComposite ) == true )
                    {
                        recordDefinition = composite.baseType;

                        if( metadataRoot.baseType != null )
                            metadataRoot = metadataRoot.baseType;
                        else
                        {
                            // The new composite becomes both the value root's base and the value
                            // node of the definition's base, keeping the two trees linked at this
                            // level as well.
                            metadataRoot.baseType      = new MetadataComposite(  );
                            composite.baseType.setBaseType( metadataRoot.baseType );

                            metadataRoot = metadataRoot.baseType;
                        }

                        // Repeats the same segment one level further down the base chain.
                        i--;

                        continue;
                    }
                    else
                        throw new SearchException( "500", "Error when reading the table metadata." );
                }
            }
            else if( recordDefinition instanceof MetadataComposite )
            {
                // A segment such as "entity.internalid" first matches the child "entity". The
                // ".internalid" half is handled after the value node is placed.
                if( targetName.indexOf( "." ) > 0 )
                    targetName = targetName.substring( 0, targetName.indexOf( "." ) );

                found = false;

                MetadataComposite composite = (MetadataComposite)recordDefinition;

                for( int j = 0; j < composite.children.size(  ); j++ )
                {
                    MetadataNode child = (MetadataNode)composite.children.elementAt( j );

                    if( child.name.equals( targetName ) == false )
                        continue;

                    recordDefinition = child;
                    found          = true;

                    break;
                }

                // Same base-chain fallback as for attributes, applied to child elements.
                if( found == false )
                {
                    if( ( composite.baseType != null ) && ( composite.baseType instanceof MetadataComposite ) == true )
                    {
                        recordDefinition = composite.baseType;

                        if( metadataRoot.baseType != null )
                            metadataRoot = metadataRoot.baseType;
                        else
                        {
                            metadataRoot.baseType      = new MetadataComposite(  );
                            composite.baseType.setBaseType( metadataRoot.baseType );

                            metadataRoot = metadataRoot.baseType;
                        }

                        i--;

                        continue;
                    }
                    else
                        throw new SearchException( "500", "Error when reading the table metadata." );
                }
            }

            // Values hang under a composite: the current value node itself, or its composite base
            // when the node is simple.
            MetadataComposite valueParent = null;

            if( metadataRoot instanceof MetadataComposite )
                valueParent = (MetadataComposite)metadataRoot;
            else if( ( metadataRoot.baseType != null ) && ( metadataRoot.baseType instanceof MetadataComposite ) )
                valueParent = (MetadataComposite)metadataRoot.baseType;

            // When no composite is reachable, no node is found or created, and the last valueNode
            // from an earlier segment is carried forward.
            if( valueParent != null )
            {
                valueNode = new MetadataNode(  );

                // A dotted segment "a.b" names its value node "a", so "a.c" later finds the same node.
                String valueName = fieldPath[i].indexOf( "." ) == -1 ? fieldPath[i] : targetName;

                for( int j = 0; j < valueParent.children.size(  ); j++ )
                {
                    if( valueName.equals( ( (MetadataNode)valueParent.children.elementAt( j ) ).name ) == false )
                        continue;

                    valueNode = (MetadataNode)valueParent.children.elementAt( j );

                    break;
                }

                // An empty name means no existing child matched, so a new node is created and
                // registered.
                if( StringUtils.isEmpty( valueNode.name ) == true )
                {
                    // The new node has the same kind (composite, simple or plain) as the
                    // definition node it mirrors.
                    if( recordDefinition instanceof MetadataComposite )
                        valueNode = new MetadataComposite(  );
                    else if( recordDefinition instanceof MetadataSimple )
                        valueNode = new MetadataSimple(  );
                    else
                        valueNode = new MetadataNode(  );

                    // Links the definition node to this value node. buildRecord's root link and
                    // the base-chain steps above depend on this pairing.
                    recordDefinition.setBaseType( valueNode );

                    valueNode.name = valueName;

                    // Nodes found in attribute mode are stored as value attributes, which
                    // serializeAttributes and buildAddRecords later write as XML attributes.
                    if( isAttr == true )
                        valueParent.attributes.add( valueNode );
                    else
                        valueParent.children.add( valueNode );
                }
            }

            // A composite value node, or a simple one without a composite base, becomes the next
            // parent. Otherwise both cursors step into their base types together.
            if( ( valueNode instanceof MetadataComposite ) || ( valueNode.baseType == null ) || !( valueNode.baseType instanceof MetadataComposite ) )
                metadataRoot = valueNode;
            else
            {
                // Keeps the definition cursor in step with the value cursor. Without this, the
                // next segment would be searched at the wrong definition level.
                recordDefinition      = recordDefinition.baseType;
                metadataRoot = valueNode.baseType;
            }

            // "entity.internalid" is rewritten to "internalid", attribute mode is switched on, and
            // the loop repeats at the same index. This places the attribute under the entity value
            // node.
            if( fieldPath[i].indexOf( "." ) > 0 )
            {
                isAttr     = true;
                fieldPath[i] = fieldPath[i].substring( fieldPath[i].indexOf( "." ) + 1 );
                i--;
            }
        }

        // The conversion uses the type name of the node where the walk ended, so these rules apply
        // only to fields typed boolean, date or datetime, ignoring case.
        if( metadataRoot.typeName.toLowerCase(  ).equals( "boolean" ) )
            fieldValue = StringUtils.toBoolean( fieldValue, false ) ? "true" : "false";

        // Date and datetime values are converted to UTC and given a trailing "Z", as the custom
        // field writers do.
        if( ( metadataRoot.typeName.toLowerCase(  ).equals( "datetime" ) ) || ( metadataRoot.typeName.toLowerCase(  ).equals( "date" ) ) )
        {
            String    pattern = "yyyy-MM-dd'T'HH:mm:ss";
            DateValue dt      = ( DateValue.parse( fieldValue ) ).toUtc(  );

            fieldValue = dt.format( pattern ) + "Z";
        }

        // An aggregate column already holds serialized XML, and the flag makes serializeElement
        // write that XML raw.
        if( columnType.equals( "aggregate" ) )
            valueNode.aggregate = true;

        valueNode.value = fieldValue;
    }

    /**
     * Walks the comma path through the definition and reports whether the last segment's element
     * is repeating, meaning its maxOccurs is non-empty and not "1" (for example "unbounded").
     * buildRecord calls it on growing prefixes to find the first repeating element.
     */
    protected boolean isRepeatingPath( String fieldPath, MetadataNode recordDefinition )
        throws SearchException
    {
        // A segment with ".attr" addresses an attribute at the current level, and only the text
        // after the dot is used to find it.
        String[] segments = fieldPath.split( "," );
        boolean  repeats  = false;

        for( int i = 0; i < segments.length; i++ )
        {
            // Only the last path element decides the result
            repeats = false;

            MetadataNode def     = null;
            String       current = segments[i];
            boolean      isAttr  = false;

            // indexOf > 0 means a leading dot does not switch to attribute mode.
            if( segments[i].indexOf( "." ) > 0 )
                isAttr = true;

            // The cursor descends only through composites. A segment that matches nothing leaves
            // the cursor where it is, so the next segment is searched at the same level.
            if( recordDefinition instanceof MetadataComposite )
            {
                MetadataComposite composite = (MetadataComposite)recordDefinition;

                if( isAttr == false )
                {
                    for( int j = 0; j < composite.children.size(  ); j++ )
                    {
                        def = (MetadataNode)composite.children.elementAt( j );

                        if( def.name.equals( current ) == false )
                            continue;

                        // An attribute segment never sets repeats, so a path ending in ".attr"
                        // reports false.
                        if( !StringUtils.isEmpty( def.maxOccurs ) && !def.maxOccurs.equals( "1" ) )
                            repeats = true;

                        // Descends into the matched child, or into its composite base when the
                        // child is simple but typed by a composite. Otherwise the cursor stays on
                        // the child, and the next segment must then name that child and be the
                        // last one.
                        if( def instanceof MetadataComposite )
                            recordDefinition = def;
                        else if( ( def.baseType != null ) && def.baseType instanceof MetadataComposite )
                            recordDefinition = def.baseType;
                        else
                            recordDefinition = def;

                        break;
                    }
                }
                else
                {
                    // Example: "entity.internalid" looks up the attribute "internalid" at the
                    // current level, not under an "entity" child.
                    String attributeName = current.substring( current.indexOf( "." ) + 1, current.length(  ) );

                    for( int j = 0; j < composite.attributes.size(  ); j++ )
                    {
                        def = (MetadataNode)composite.attributes.elementAt( j );

                        if( def.name.equals( attributeName ) == false )
                            continue;

                        recordDefinition = def;

                        break;
                    }
                }
            }
            else if( !recordDefinition.name.equals( current ) || ( i != ( segments.length - 1 ) ) )
                throw new SearchException( "500", "Unable to determine a valid path given the table model!" );
        }

        return repeats;
    }

    /**
     * Same walk as isRepeatingPath, but returns true as soon as any segment along the path
     * repeats.
     */
    protected boolean hasRepeatingSegment( String fieldPath, MetadataNode recordDefinition )
        throws SearchException
    {
        // Unlike isRepeatingPath, a repeating element anywhere on the path decides the answer.
        // loadAggregateRecords uses it to pick columns whose values span several result rows.
        String[] segments = fieldPath.split( "," );

        for( int i = 0; i < segments.length; i++ )
        {
            MetadataNode def     = null;
            String       current = segments[i];
            boolean      isAttr  = false;

            if( segments[i].indexOf( "." ) > 0 )
                isAttr = true;

            if( recordDefinition instanceof MetadataComposite )
            {
                MetadataComposite composite = (MetadataComposite)recordDefinition;

                if( isAttr == false )
                {
                    for( int j = 0; j < composite.children.size(  ); j++ )
                    {
                        def = (MetadataNode)composite.children.elementAt( j );

                        if( def.name.equals( current ) == false )
                            continue;

                        // Returns at the first repeating element, so later segments are not
                        // checked for validity.
                        if( !StringUtils.isEmpty( def.maxOccurs ) && !def.maxOccurs.equals( "1" ) )
                            return true;

                        if( def instanceof MetadataComposite )
                            recordDefinition = def;
                        else if( ( def.baseType != null ) && def.baseType instanceof MetadataComposite )
                            recordDefinition = def.baseType;
                        else
                            recordDefinition = def;

                        break;
                    }
                }
                else
                {
                    String attributeName = current.substring( current.indexOf( "." ) + 1, current.length(  ) );

                    for( int j = 0; j < composite.attributes.size(  ); j++ )
                    {
                        def = (MetadataNode)composite.attributes.elementAt( j );

                        if( def.name.equals( attributeName ) == false )
                            continue;

                        recordDefinition = def;

                        break;
                    }
                }
            }
            else if( !recordDefinition.name.equals( current ) || ( i != ( segments.length - 1 ) ) )
                throw new SearchException( "500", "Unable to determine a valid path given the table model!" );
        }

        return false;
    }

    /**
     * For each row, rewrites the aggregate columns (keys of aggregateNames) from their XML values.
     * Each value is either re-serialized against its definition, or split into per-row values
     * under derived column names. Any failure while reading becomes an invalid-aggregate error.
     * Columns that end up unresolved are cleared to null, and only the first internalid is kept.
     * The row objects are changed in place and returned in the same order.
     */
    protected Vector resolveAggregateValues( Hashtable aggregateNames, Vector records, MetadataNode recordDefinition, String tableName )
        throws SearchException
    {
        Vector       resolvedRecords = new Vector(  );
        // Seeded with the three fixed prefixes, like buildAddRecords, so serialized fragments do
        // not redeclare them.
        Hashtable       namespaces = new Hashtable(  );
        String       version       = connectionSettings.getValue( "version" );
        Enumeration  enu           = aggregateNames.keys();

        namespaces.put( "platformMsgs", String.format( "urn:messages_%1$s.platform.webservices.netsuite.com", new Object[]{ version } ) );
        namespaces.put( "platformCore", String.format( "urn:core_%1$s.platform.webservices.netsuite.com", new Object[]{ version } ) );
        namespaces.put( "platformCommon", String.format( "urn:common_%1$s.platform.webservices.netsuite.com", new Object[]{ version } ) );

        // Each row is handled on its own, with a fresh enumeration of the aggregate columns.
        for( int i = 0; i < records.size(  ); i++ )
        {
            ItemFields row = (ItemFields)records.elementAt( i );

            // The enumeration is recreated per row because an Enumeration cannot be rewound.
            enu = aggregateNames.keys(  );

            while( enu.hasMoreElements(  ) )
            {
                boolean        unresolved      = true;
                String         aggregateColumn = (String)enu.nextElement(  );

                // A column can hold several values. Each is parsed with its own reader, and for
                // the first branch the result is written back at the same index j.
                for( int j = 0; j < row.count( aggregateColumn ); j++ )
                {
                    ResponseReader reader       = new ResponseReader(  );

                    reader.setOption( "ResolveXPathOnSet=false" );

                    try
                    {
                        // Empty values are skipped, so they leave unresolved set unless another
                        // value of the column resolves.
                        String value = row.getValueAt( aggregateColumn, j );

                        if( !StringUtils.isEmpty( value ) )
                        {
                            // The first branch is taken when a table name is given and the column
                            // name starts with it, ignoring case. The column's internal name is
                            // then used to find its definition.
                            if( ( StringUtils.isEmpty( tableName ) == false ) && ( aggregateColumn.toLowerCase(  ).startsWith( tableName.toLowerCase(  ) ) == true ) )
                            {
                                reader.setXml( value );
                                // The path "/[1]" addresses the first top-level element, and the
                                // later "/[1]/[k]" paths address its k-th child.
                                reader.setPath( "/[1]" );

                                MetadataNode currentAttribute = recordDefinition;
                                String       internalColumnName = (String)aggregateNames.get( aggregateColumn );

                                // An internal name such as "a_b_c" is followed as child "a", then
                                // "b" inside it, then "c". A missing step passes null to
                                // findFieldByName, and the resulting exception reaches the catch
                                // below as the invalid-aggregate error.
                                while( internalColumnName.indexOf( "_" ) > -1 )
                                {
                                    currentAttribute      = findFieldByName( currentAttribute, internalColumnName.substring( 0, internalColumnName.indexOf( "_" ) ) );
                                    internalColumnName = internalColumnName.substring( internalColumnName.indexOf( "_" ) + 1 );
                                }

                                // The last piece, or the whole name when it has no underscore,
                                // names the final definition.
                                currentAttribute = findFieldByName( currentAttribute, internalColumnName );

                                if( currentAttribute != null )
                                {
                                    // The content is written without the enclosing tag
                                    // (writeOpenTag false), because serializeElement writes that
                                    // tag around the raw value when the record is built.
                                    row.setValueAt( aggregateColumn, serializeXmlElement( currentAttribute, "            ", reader, false, namespaces ), j );

                                    unresolved = false;
                                }
                            }
                            else
                            {
                                // A bare "<Row>" fragment is wrapped in a "<Top>" element so the
                                // reader gets a single root.
                                if( value.startsWith( "<Row>" ) )
                                    value = "<Top>\r\n" + value + "\r\n" + "</Top>";

                                reader.setXml( value );
                                reader.setPath( "/[1]" );

                                MetadataNode currentAttribute = null;
                                String     fieldName   = "";

                                // The root element's name after its first underscore names the
                                // field. A root "x_itemList", for example, gives "itemList".
                                if( reader.currentName(  ).indexOf( "_" ) > -1 )
                                    fieldName = reader.currentName(  ).substring( reader.currentName(  ).indexOf( "_" ) + 1 );
                                else
                                    fieldName = reader.currentName(  );

                                // The field is looked up on the whole record definition, searching
                                // base types, attributes and children.
                                currentAttribute = findFieldByName( recordDefinition, fieldName );

                                // The row-splitting form applies when the root's first child is
                                // named "row", ignoring case, and the field is known.
                                if( ( reader.childCount(  ) > 0 ) && "row".equals( reader.childName( 0 ).toLowerCase(  ) ) && ( currentAttribute != null ) )
                                {
                                    // A field with exactly one child (its own or its base's)
                                    // narrows to that child, the usual list wrapper around a
                                    // repeated element.
                                    if( ( currentAttribute instanceof MetadataComposite ) && ( ( (MetadataComposite)currentAttribute ).children.size(  ) == 1 ) )
                                        currentAttribute = (MetadataNode)( (MetadataComposite)currentAttribute ).children.elementAt( 0 );
                                    else if( ( currentAttribute.baseType != null ) && ( currentAttribute.baseType instanceof MetadataComposite ) && ( ( (MetadataComposite)currentAttribute.baseType ).children.size(  ) == 1 ) )
                                        currentAttribute = (MetadataNode)( (MetadataComposite)currentAttribute.baseType ).children.elementAt( 0 );

                                    String childName = "";

                                    // Each "row" child k becomes value index k of the derived
                                    // columns, so row 1 fills index 0.
                                    for( int k = 0; k < reader.childCount(  ); k++ )
                                    {
                                        // The reader moves to row k before its children are
                                        // counted and named.
                                        reader.setPath( "/[1]/[" + ( k + 1 ) + "]" );

                                        for( int r = 0; r < reader.childCount(  ); r++ )
                                        {
                                            childName = reader.childName( r );
                                            // Moves to the named child inside the row. The path is
                                            // reset to the row afterwards so the next child name
                                            // resolves from the same place.
                                            reader.setPath( "/[1]/[" + ( k + 1 ) + "]/" + childName );

                                            if( reader.childCount(  ) == 0 )
                                            {
                                                // A leaf child becomes a plain column value, written
                                                // as search-value text.
                                                String resolvedColumnName = fieldName;

                                                // A child "item_quantity" under field "itemList"
                                                // writes column "itemList_quantity". A child without
                                                // an underscore writes to "itemList" itself.
                                                if( childName.indexOf( "_" ) > 0 )
                                                    resolvedColumnName = fieldName + "_" + childName.substring( childName.indexOf( "_" ) + 1 );

                                                row.setValueAt( resolvedColumnName, StringUtils.toSearchValue( reader.text(  ) ), k );

                                                // Aggregate keys are lower-cased by
                                                // loadTableColumns, so the derived name is
                                                // lower-cased before comparing.
                                                if( resolvedColumnName.toLowerCase(  ).equals( aggregateColumn ) )
                                                    unresolved = false;
                                            }
                                            else
                                            {
                                                // "Aggregate" is nine characters, so
                                                // "addressAggregate" becomes "address" before the
                                                // definition lookup, and the column is written as
                                                // fieldName_addressAggregate.
                                                if( childName.endsWith( "Aggregate" ) )
                                                    childName = childName.substring( 0, childName.length(  ) - 9 );

                                                // A nested child is re-serialized against its
                                                // definition, producing XML that a later record
                                                // build writes raw.
                                                MetadataNode childAttribute = findFieldByName( currentAttribute, childName );

                                                String attributeValue = serializeXmlElement( childAttribute, "            ", reader, false, namespaces );

                                                // The nested XML is stored at index k, the same row
                                                // index as the leaf values.
                                                row.setValueAt( fieldName + "_" + childName + "Aggregate", attributeValue, k );

                                                if( ( fieldName + "_" + childName + "Aggregate" ).toLowerCase(  ).equals( aggregateColumn ) )
                                                    unresolved = false;
                                            }

                                            // Returns to the row element so the next childName(r)
                                            // is read relative to it.
                                            reader.setPath( "/[1]/[" + ( k + 1 ) + "]" );
                                        }

                                        reader.setPath( "/[1]" );
                                    }
                                }
                                else if( aggregateColumn.equals( "customfieldlistaggregate" ) )
                                {
                                    // A custom field list is re-serialized against the
                                    // CustomFieldList definition as one block.
                                    currentAttribute = findFieldByName( recordDefinition, "CustomFieldList" );

                                    if( currentAttribute != null )
                                    {
                                        // Written at index 0, so a custom field list column keeps
                                        // a single value.
                                        row.setValueAt( aggregateColumn, serializeXmlElement( currentAttribute, "            ", reader, false, namespaces ), 0 );
                                        unresolved = false;
                                    }
                                }
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // Any failure while reading or re-serializing, including parse errors and
                        // null lookups, is reported as invalid XML input.
                        throw new InvalidCriteriaException( "Invalid aggregate detected! Please check to make sure the input is valid xml." );
                    }
                }

                // Clearing the column keeps unresolved aggregate XML out of the record, since
                // nothing else would read it.
                if( unresolved == true )
                    row.setValue( aggregateColumn, null );
            }

            // setValue with no index replaces every internalid value, so only the first is kept.
            if( row.count( "internalid" ) > 0 )
                row.setValue( "internalid", row.getValueAt( "internalid", 0 ) );

            resolvedRecords.add( row );
        }

        return resolvedRecords;
    }

    /**
     * Re-serializes the XML at the reader's position using the names and prefixes from
     * recordDefinition. Child elements are matched to the definition by name, ignoring case.
     * Unmatched children are dropped unless they are "value" elements. With writeOpenTag false
     * only the content is produced, which resolveAggregateValues and the base-type recursion rely
     * on. Namespaces declared here are removed before returning.
     */
    protected String serializeXmlElement( MetadataNode recordDefinition, String indent, ResponseReader reader, boolean writeOpenTag, Hashtable namespaces )
        throws SearchException
    {
        StringBuffer buffer    = new StringBuffer(  );
        String       baseContent   = "";
        Vector       newNamespaces = new Vector(  );
        boolean      hasMarkup = false;

        // The start tag is left open so attributes can be appended before ">".
        if( writeOpenTag == true )
        {
            String typeAttribute = "";

            // An input attribute named "type", ignoring case, supplies xsi:type and takes
            // precedence over the type from the definition.
            for( int i = 0; i < reader.attributeCount(  ); i++ )
            {
                if( reader.attributeName( i ).toLowerCase(  ).equals( "type" ) )
                    typeAttribute = typeAttribute + " xsi:type=\"" + StringUtils.escapeXml( reader.attributeValue( i ) ) + "\"";
            }

            // The definition's type is used only when the input gave none and the type is not a
            // built-in xsd type.
            if( typeAttribute.equals( "" ) && !StringUtils.isEmpty( recordDefinition.typeName ) && !StringUtils.isEmpty( recordDefinition.typePrefix ) && !recordDefinition.typePrefix.equals( "xsd" ) )
                typeAttribute = typeAttribute + " xsi:type=\"" + recordDefinition.typePrefix + ":" + recordDefinition.typeName + "\"";

            // A new declaration is recorded so it is removed when this element ends.
            String declaration = namespaceDeclaration( recordDefinition, namespaces );

            if( declaration.length(  ) > 0 )
                newNamespaces.add( recordDefinition.prefix );

            buffer.append( indent + "<" + recordDefinition.prefix + ":" + recordDefinition.name + typeAttribute );

            writeXmlAttributes( recordDefinition, reader, buffer, namespaces, newNamespaces );
        }

        // Composites copy the input's children in input order. Simple definitions write the
        // element text instead.
        if( recordDefinition instanceof MetadataComposite )
        {
            if( writeOpenTag == true )
                buffer.append( ">\r\n" );

            String        savedPath    = "";
            MetadataNode child        = null;

            // Children are visited by position, so the output keeps the input's order, not the
            // order in the definition.
            for( int i = 0; i < reader.childCount(  ); i++ )
            {
                savedPath = "";

                // hasMarkup is set for every input child, including dropped ones, so the end tag
                // is indented whenever the element had any children.
                hasMarkup = true;

                // The definition match searches the base chain, then attributes, then children, so
                // a child defined on a base type is also found.
                child = findFieldByName( recordDefinition, reader.childName( i ) );

                // Saving the path lets each child's recursion move the reader freely. Restoring it
                // keeps the next sibling position relative to this element.
                savedPath = reader.path(  );

                if( child != null )
                {
                    reader.setPath( reader.path(  ) + "/[" + ( i + 1 ) + "]" );

                    buffer.append( serializeXmlElement( child, "  " + indent, reader, true, namespaces ) + "\r\n" );

                    reader.setPath( savedPath );
                }
                else if( reader.childName( i ).toLowerCase(  ).equals( "value" ) )
                {
                    // Value elements have no definition entry and are written directly with the
                    // platformCore prefix.
                    reader.setPath( reader.path(  ) + "/[" + ( i + 1 ) + "]" );

                    String typeAttribute = "";

                    // Only type, internalId, typeId, scriptId and externalId are carried over,
                    // ignoring case. Other attributes of a value element are dropped.
                    for( int j = 0; j < reader.attributeCount(  ); j++ )
                    {
                        if( reader.attributeName( j ).toLowerCase(  ).equals( "type" ) )
                            typeAttribute = typeAttribute + " xsi:type=\"" + StringUtils.escapeXml( reader.attributeValue( j ) ) + "\"";
                        else if( reader.attributeName( j ).toLowerCase(  ).equals( "internalid" ) )
                            typeAttribute = typeAttribute + " platformCore:internalId=\"" + StringUtils.escapeXml( reader.attributeValue( j ) ) + "\"";
                        else if( reader.attributeName( j ).toLowerCase(  ).equals( "typeid" ) )
                            typeAttribute = typeAttribute + " platformCore:typeId=\"" + StringUtils.escapeXml( reader.attributeValue( j ) ) + "\"";
                        else if( reader.attributeName( j ).toLowerCase(  ).equals( "scriptid" ) )
                            typeAttribute = typeAttribute + " platformCore:scriptId=\"" + StringUtils.escapeXml( reader.attributeValue( j ) ) + "\"";
                        else if( reader.attributeName( j ).toLowerCase(  ).equals( "externalid" ) )
                            typeAttribute = typeAttribute + " platformCore:externalId=\"" + StringUtils.escapeXml( reader.attributeValue( j ) ) + "\"";
                    }

                    // The value text is escaped. Nested elements inside a value are not copied.
                    buffer.append( indent + "  <platformCore:value" + typeAttribute + ">" + StringUtils.escapeXml( reader.text(  ) ) + "</platformCore:value>\r\n" );

                    reader.setPath( savedPath );
                }
            }
        }
        else if( writeOpenTag == true )
        {
            // A leaf writes its text after the start tag. With writeOpenTag false, a simple
            // definition writes nothing of its own.
            buffer.append( ">" );

            String value = reader.text(  );

            // Text is normalised by the definition's type name, in the same way as setFieldValue,
            // so booleans become true/false and dates become UTC with "Z".
            if( recordDefinition.typeName.toLowerCase(  ).equals( "boolean" ) )
                value = StringUtils.toBoolean( value, false ) ? "true" : "false";

            if( ( recordDefinition.typeName.toLowerCase(  ).equals( "datetime" ) ) || ( recordDefinition.typeName.toLowerCase(  ).equals( "date" ) ) )
            {
                String    pattern = "yyyy-MM-dd'T'HH:mm:ss";
                DateValue dt      = ( DateValue.parse( value ) ).toUtc(  );

                value = dt.format( pattern ) + "Z";
            }

            buffer.append( StringUtils.escapeXml( value ) );
        }

        // Base-type content is read from the same reader position and appended after this
        // element's own content, without a start tag of its own.
        if( recordDefinition.baseType != null )
        {
            // The recursion on the base may declare namespaces too. It pops them itself before
            // returning.
            baseContent = serializeXmlElement( recordDefinition.baseType, indent, reader, false, namespaces );

            if( baseContent.length(  ) > 0 )
            {
                buffer.append( "\r\n" + baseContent );

                hasMarkup = true;
            }
        }

        // The end tag is indented only when nested markup was written. A leaf closes on the same
        // line.
        if( writeOpenTag == true )
        {
            if( hasMarkup == true )
                buffer.append( indent );

            buffer.append( "</" + recordDefinition.prefix + ":" + recordDefinition.name + ">" );
        }

        // Pops the prefixes this element introduced, in either the start tag or its attributes.
        for( int i = 0; i < newNamespaces.size(  ); i++ )
            namespaces.remove( (String)newNamespaces.elementAt( i ) );

        return buffer.toString(  );
    }

    /**
     * Copies input attributes that the definition knows, renamed to the definition's prefix and
     * name, with the value escaped. An attribute's namespace is declared right after it when first
     * seen. The method then repeats for the base chain.
     */
    private void writeXmlAttributes( MetadataNode recordDefinition, ResponseReader reader, StringBuffer buffer, Hashtable namespaces, Vector newNamespaces )
    {
        if( recordDefinition instanceof MetadataComposite )
        {
            for( int i = 0; i < reader.attributeCount(  ); i++ )
            {
                // The lookup covers attributes and children through the base chain, ignoring case.
                // Unknown input attributes are left out.
                MetadataNode attribute = findFieldByName( recordDefinition, reader.attributeName( i ) );

                if( attribute != null )
                {
                    buffer.append( " " + attribute.prefix + ":" + attribute.name + "=\"" + StringUtils.escapeXml( reader.attributeValue( i ) ) + "\"" );

                    // The declaration follows the attribute in the start tag. The prefix is
                    // recorded so serializeXmlElement removes it after the end tag.
                    String declaration = namespaceDeclaration( attribute, namespaces );

                    if( declaration.length(  ) > 0 )
                    {
                        buffer.append( declaration );
                        newNamespaces.add( attribute.prefix );
                    }
                }
            }
        }

        // Each base level is checked against the same input attributes.
        if( recordDefinition.baseType != null )
            writeXmlAttributes( recordDefinition.baseType, reader, buffer, namespaces, newNamespaces );
    }

    /**
     * Loads column metadata for every child table named tableName_<value> and appends columns not
     * seen before. Keys that contain an underscore, and custom field list aggregates, are skipped.
     * Each query clears results and needs the operation to fill it again.
     */
    protected void loadColumnsForTables( Hashtable aggregates, String tableName, ColumnMetadataSource operation, Vector columnNames, Vector columns )
        throws SearchException
    {
        Enumeration enu             = aggregates.keys();
        String      table           = "";
        String      aggregateColumn = "";

        while( enu.hasMoreElements() )
        {
            aggregateColumn = (String)enu.nextElement();

            // Keys with an underscore are nested aggregates and custom field lists have no child
            // table, so neither gets a table lookup here.
            if( ( aggregateColumn.indexOf( "_" ) > 0 ) || aggregateColumn.toLowerCase(  ).endsWith( "customfieldlistaggregate" ) )
                continue;

            // The child table is the parent name, an underscore, and the aggregate's internal
            // name, so table "T" with value "V" gives "T_V".
            table = tableName + "_" + aggregates.get( aggregateColumn );

            // requestParams is shared, so this changes the table that later metadata loads see
            // until they set their own.
            requestParams.setValue( "query:table", table );

            // Cleared so the rows read below come only from this table's metadata load.
            results.clear();

            try
            {
                context.execute( new SearchTableMetadataLoader(), requestParams, operation );

                for( int i = 0; i < results.size(  ); i++ )
                {
                    ItemFields field = (ItemFields)results.elementAt( i );

                    // Column names are compared exactly, ignoring case differences, so a column
                    // already loaded, under the same spelling, is not added twice.
                    if( columnNames.contains( field.getValue( "columnname" ) ) )
                        continue;

                    columns.add( (ItemFields)results.elementAt( i ) );
                    columnNames.add( field.getValue( "columnname" ) );
                }
            }
            catch( Exception e )
            {
                // Tables that cannot be described are skipped
            }
        }
    }

    /**
     * Loads one table's columns into fields and their names into headers. Aggregate columns are
     * also recorded, keyed by the cleaned lower-case column name and mapped to the cleaned
     * internal name, which is the form loadColumnsForTables and resolveAggregateValues expect.
     * Unlike loadColumnsForTables, a failure here propagates.
     */
    protected void loadTableColumns( Vector fields, Vector headers, Hashtable aggregate, ColumnMetadataSource operation, String table )
        throws SearchException
    {
        // Points the shared request at this table before the metadata loader runs.
        requestParams.setValue( "query:table", table );
        results.clear();

        // The loader uses requestParams. Its rows are read from results, which was cleared just
        // before.
        context.execute( new SearchTableMetadataLoader(), requestParams, operation );

        for( int i = 0; i < results.size(  ); i++ )
        {
            ItemFields field = (ItemFields)results.elementAt( i );

            fields.add( (ItemFields)results.elementAt( i ) );
            headers.add( field.getValue( "columnname" ) );

            // Only columns whose internal type is exactly "aggregate" are recorded in the map.
            // Every column is still added to fields and headers.
            if( ( field.getValue( "internaltype" ).equals( "aggregate" ) ) == false )
                continue;

            // Example: a column "Items Aggregate" with internal name "itemList" is stored under
            // the cleaned, lower-cased column name, mapped to the cleaned internal name.
            aggregate.put( StringUtils.cleanName( field.getValue( "ColumnName" ) ).toLowerCase(  ), StringUtils.cleanName( field.getValue( "InternalColumnName" ) ) );
        }
    }

    /**
     * Loads the stored records with the given ids and merges the rows that share an internalid
     * into the first one. Only the values of repeating columns are appended from later rows.
     * Custom field lists are then resolved, and the method returns the records keyed by
     * internalid.
     */
    protected Hashtable loadAggregateRecords( Vector columns, MetadataNode recordDefinition, String table, Vector ids, Vector headers, ColumnMetadataSource operation )
        throws SearchException
    {
        ItemFields field      = null;
        Hashtable  recordsById = new Hashtable(  );
        boolean    repeats     = false;

        // headers is extended with the lower-cased names of columns whose internal path passes
        // through a repeating element. Only those columns are merged across rows.
        for( int j = 0; j < columns.size(  ); j++ )
        {
            field = (ItemFields)columns.elementAt( j );

            // A column whose internal path does not fit the definition makes hasRepeatingSegment
            // throw, which ends the whole load.
            repeats = hasRepeatingSegment( field.getValue( "internalcolumnname" ), recordDefinition );

            if( repeats == true )
                headers.add( field.getValue( "columnname" ).toLowerCase(  ) );
        }

        ItemFields request = this.context.createItemFields(  );
        StringBuilder sb    = new StringBuilder(  );

        // The id conditions are ORed. Ids 1 and 2, for example, give "internalid='1' OR
        // internalid='2'", with quotes doubled inside each id.
        for( int i = 0; i < ids.size(  ); i++ )
        {
            if( sb.length(  ) > 0 )
                sb.append( " OR " );

            // An empty ids list leaves an empty "()" in the WHERE clause.
            sb.append( "internalid='" + escapeSqlLiteral( String.valueOf( ids.elementAt( i ) ) ) + "'" );
        }

        // The table name is placed in the query unchanged.
        request.setValue( "query", "SELECT * FROM " + table + " WHERE (" + sb.toString(  ) + ") AND PushExactNetSuiteAggregates='true'" );
        request.setValue( "connection", "" );
        results.clear();

        // The rows are read from results, which was cleared just before the query.
        context.execute( new SqlQueryRequest(), request, operation );

        // Several rows can share one internalid, one per occurrence of a repeating element. The
        // first row becomes the record and later rows add to it.
        for( int i = 0; i < results.size(  ); i++ )
        {
            String     name = "";
            ItemFields row  = (ItemFields)results.elementAt( i );

            // A repeated id marks a continuation row. Its repeating columns are appended to the
            // first row, and the row itself is not kept.
            if( recordsById.containsKey( row.getValue( "internalid" ) ) == true )
            {
                ItemFields firstRow = (ItemFields)recordsById.get( row.getValue( "internalid" ) );
                String[]   names    = row.getNames( "*" );

                for( int j = 0; j < names.length; j++ )
                {
                    name = names[j];

                    // Setting "name#" appends a value instead of replacing it, so item values A
                    // then B end up as two values of item on the first row.
                    if( headers.contains( name.toLowerCase(  ) ) )
                        firstRow.setValue( name + "#", row.getValue( name ) );
                }

                continue;
            }

            // The first row seen for an id becomes that record's row.
            recordsById.put( row.getValue( "internalid" ), row );
        }

        // The loaded custom field list is the whole element; it is resolved to its fields, as an
        // input row's is, since the record build wraps it in its own customFieldList.
        Hashtable aggregateNames = new Hashtable(  );
        aggregateNames.put( "customfieldlistaggregate", "CustomFieldList" );
        // The rows in this vector are the same objects held in recordsById, so the in-place
        // rewrite is visible in the returned table even though the returned vector is not used.
        resolveAggregateValues( aggregateNames, new Vector( recordsById.values(  ) ), recordDefinition, "" );

        return recordsById;
    }

    /**
     * Runs a SELECT and returns its rows copied into a new vector. The query must contain " FROM "
     * (upper case, spaced) followed by a name, or an InvalidCriteriaException is thrown before
     * anything runs.
     */
    public Vector queryTable( ColumnMetadataSource operation, String query )
        throws SearchException
    {
        Vector   fields     = new Vector(  );
        String   tableName = "";
        ItemFields field     = ( (LanguageService)context.getService( "language.service" ) ).getTemplate( "_query" );
        String   name     = "";

        // Everything after the first " FROM " is taken as the name, so "SELECT * FROM T#TEMP"
        // gives "T#TEMP".
        if( query.indexOf( " FROM " ) > 0 )
            name = query.substring( query.indexOf( " FROM " ) + 6 );

        // A query without " FROM " leaves the name empty, and the error is raised before the query
        // is sent.
        if( name.equals( "" ) )
            throw new InvalidCriteriaException( "Unable to determine the name of the temporary table used to perform the bulk operation!" );

        tableName = field.getValue( "table" );

        ItemFields request = context.createItemFields(  );

        request.setValue( "query", query );
        request.setValue( "connection", "" );
        // Cleared so the returned vector holds only this query's rows.
        results.clear();

        // The caller's metadata operation receives the results of this query.
        context.execute( new SqlQueryRequest(), request, operation );

        if( results.size(  ) > 0 )
        {
            for( int i = 0; i < results.size(  ); i++ )
                fields.add( (ItemFields)results.get( i ) );
        }

        return fields;
    }

    /**
     * Drops the table named after " FROM " in the given query, so "SELECT * FROM Orders#TEMP"
     * drops "Orders#TEMP". IF EXISTS keeps a second drop from failing.
     */
    public void dropTempTable( String query )
        throws SearchException
    {
        String   tableName = "";
        ItemFields request   = context.createItemFields(  );

        // Everything after the first " FROM " becomes the table name, including any trailing
        // clauses.
        if( query.indexOf( " FROM " ) > 0 )
            tableName = query.substring( query.indexOf( " FROM " ) + 6 );

        request.setValue( "query", "DROP TABLE IF EXISTS " + tableName );
        request.setValue( "connection", "" );
        results.clear();

        // No metadata operation is passed, since a DROP returns no rows to read.
        context.execute( new SqlExecuteRequest(), request, null );
    }

    /**
     * Maps a data source name to a new request object. Each call returns a fresh instance, and a
     * name not listed returns null, which callers must check.
     */
    public RecordResultSink getOperation( String datasourceName )
    {
        RecordResultSink operation = null;

        // The names are matched exactly, including case, so "NetsuiteAddList" would return null.
        if( datasourceName.equals( "netsuiteAddList" ) )
            operation = new AddListRequest(  );
        else if( datasourceName.equals( "netsuiteAddListAsync" ) )
            operation = new AddListAsyncRequest(  );
        else if( datasourceName.equals( "netsuiteCheckAsyncStatus" ) )
            operation = new CheckAsyncStatusRequest(  );
        else if( datasourceName.equals( "netsuiteDeleteList" ) )
            operation = new DeleteListRequest(  );
        else if( datasourceName.equals( "netsuiteDeleteListAsync" ) )
            operation = new DeleteListAsyncRequest(  );
        else if( datasourceName.equals( "netsuiteDescribeNativeLists" ) )
            operation = new AdvancedSearchRequest(  );
        else if( datasourceName.equals( "netsuiteExecuteSoapRequest" ) )
            operation = new ExecuteSoapRequest(  );
        else if( datasourceName.equals( "netsuiteGetAll" ) )
            operation = new GetAllRequest(  );
        else if( datasourceName.equals( "netsuiteGetAllCustomizations" ) )
            operation = new CustomFieldSearchRequest(  );
        else if( datasourceName.equals( "netsuiteGetAsyncResults" ) )
            operation = new GetAsyncResultsRequest(  );
        else if( datasourceName.equals( "netsuiteGetCustomizationBasicInformation" ) )
            operation = new GetCustomizationBasicInformationRequest(  );
        else if( datasourceName.equals( "netsuiteGetDataCenterUrls" ) )
            operation = new GetDataCenterUrlsRequest(  );
        else if( datasourceName.equals( "netsuiteGetDeleted" ) )
            operation = new GetDeletedRequest(  );
        else if( datasourceName.equals( "netsuiteGetList" ) )
            operation = new GetListOperation(  );
        else if( datasourceName.equals( "netsuiteGetRoles" ) )
            operation = new GetRolesRequest(  );
        else if( datasourceName.equals( "netsuiteGetSavedSearch" ) )
            operation = new GetSavedSearchRequest(  );
        else if( datasourceName.equals( "netsuiteGetServerTime" ) )
            operation = new GetServerTimeRequest(  );
        else if( datasourceName.equals( "netsuiteListSimpleTypeValues" ) )
            operation = new NetsuiteNativeLists(  );
        else if( datasourceName.equals( "netsuiteLogin" ) )
            operation = new LoginRequest(  );
        else if( datasourceName.equals( "netsuiteLogout" ) )
            operation = new LogoutRequest(  );
        else if( datasourceName.equals( "netsuiteSearch" ) )
            operation = new SearchRequest(  );
        else if( datasourceName.equals( "netsuiteSearchMoreWithId" ) )
            operation = new SearchMoreWithIdRequest(  );
        else if( datasourceName.equals( "netsuiteUpdateList" ) )
            operation = new UpdateListRequest(  );
        else if( datasourceName.equals( "netsuiteUpdateListAsync" ) )
            operation = new UpdateListAsyncRequest(  );
        else if( datasourceName.equals( "netsuiteUpsertList" ) )
            operation = new UpsertListRequest(  );
        else if( datasourceName.equals( "netsuiteUpsertListAsync" ) )
            operation = new UpsertListAsyncRequest(  );

        return operation;
    }

    /**
     * Sends the built record XML in batches of batchSize through execute (which retries on session
     * timeout) and collects every batch's results. In synchronous mode each result is written to
     * LastResultInfo#TEMP after all batches. In async mode each batch's job id and status go to
     * Info#TEMP. The temporary table named in tempTableQuery is dropped at the end. Exceptions
     * propagate without that drop.
     */
    protected void executeBulkOperation( String recordName, RecordResultSink operation, Vector records, ColumnMetadataSource metadataOperation, String tempTableQuery, boolean dropLastResults )
        throws SearchException
    {
        boolean  asyncFlag = false;
        Vector   allResults  = new Vector(  );
        ItemFields result    = null;
        int      count       = 0;
        // Without a batchsize setting this is the class default. At 0, count never equals it,
        // because count is incremented before the check, so every record goes out in the single
        // final send.
        int      batchSize   = AbstractMetadataHandler.defaultBatchSize;
        boolean  firstJob    = true;

        // Async mode is on only when the setting is present and reads as true.
        if( !StringUtils.isEmpty( connectionSettings.getValue( "useasyncservices" ) ) )
            asyncFlag = StringUtils.toBoolean( connectionSettings.getValue( "useasyncservices" ), false );

        // Only the four list operations have async counterparts. Any other operation is sent as it
        // is, even in async mode.
        if( asyncFlag == true )
        {
            if( operation instanceof AddListRequest )
                operation = new AddListAsyncRequest(  );
            else if( operation instanceof DeleteListRequest )
                operation = new DeleteListAsyncRequest(  );
            else if( operation instanceof UpdateListRequest )
                operation = new UpdateListAsyncRequest(  );
            else if( operation instanceof UpsertListRequest )
                operation = new UpsertListAsyncRequest(  );
        }

        ItemFields field2      = ( (LanguageService)context.getService( "language.service" ) ).getTemplate( "_query" );

        // A present setting replaces the default. A value below 1 means one batch for all records,
        // so batchsize 0 with 250 records sends 250 at once.
        if( !StringUtils.isEmpty( connectionSettings.getValue( "batchsize" ) ) )
        {
            batchSize = StringUtils.parseInt( connectionSettings.getValue( "batchsize" ) );

            if( batchSize < 1 )
                batchSize = records.size(  );
        }

        // Set on the shared request parameters, so it stays set for later requests made with
        // requestParams.
        requestParams.setValue( "pusherrors", "true" );
        // Clears any record list left from an earlier call, so the first batch carries only this
        // call's records.
        requestParams.remove( "record" );

        for( int i = 0; i < records.size(  ); i++ )
        {
            // "record#" adds a value to the record list rather than replacing it. The list is
            // cleared after each full batch, so each batch carries only its own records.
            requestParams.setValue( "record#", (String)records.elementAt( i ) );

            count++;

            // Example: 250 records with batchSize 100 are sent after records 100 and 200, and the
            // remaining 50 go in the final send below.
            if( count == batchSize )
            {
                count = 0;

                // results is cleared before each send and copied out after it, since the next send
                // clears it again.
                results.clear();

                execute( operation, context, requestParams, metadataOperation );

                // allResults keeps the batches in send order, so the result rows follow the record
                // order across batches.
                for( int j = 0; j < results.size(  ); j++ )
                    allResults.add( results.elementAt( j ) );

                requestParams.remove( "record" );

                // Each async send is one job: its id and status are recorded straight away.
                if( asyncFlag == true )
                {
                    // recordJobInfo reads results, so it must run before the next batch clears
                    // them. Only the first job may drop the old LastResultInfo#TEMP, so later jobs
                    // append.
                    recordJobInfo( recordName, dropLastResults && firstJob );
                    firstJob = false;
                }
            }
        }

        // The final partial batch is sent with the same session-timeout retry.
        if( count != 0 )
        {
            results.clear();

            // The final send uses the leftover "record" values still on requestParams. These are
            // not removed afterwards.
            execute( operation, context, requestParams, metadataOperation );

            for( int i = 0; i < results.size(  ); i++ )
                allResults.add( results.elementAt( i ) );

            if( asyncFlag == true )
                recordJobInfo( recordName, dropLastResults && firstJob );
        }

        // Synchronous results are logged only after every batch has been sent.
        if( asyncFlag == false )
        {
            ItemFields request = context.createItemFields(  );

            // With dropLastResults set, earlier results are discarded; otherwise new rows are appended.
            if( dropLastResults == true )
            {
                // When dropLastResults is set, the old log table is removed before it is recreated
                // below, so only this run's rows remain.
                request.setValue( "query", "DROP TABLE IF EXISTS LastResultInfo#TEMP" );
                request.setValue( "connection", "" );

                context.execute( new SqlExecuteRequest(), request, null );
            }

            // IF NOT EXISTS keeps earlier rows when the table was not dropped, so runs with
            // dropLastResults false append their results.
            request.setValue( "query", "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (InternalId String(255), ExternalId String(255), ErrorMessage String(2000), TableName String(255))" );
            request.setValue( "connection", "" );
            results.clear();

            context.execute( new SqlExecuteRequest(), request, null );

            String internalId    = "";
            String externalId    = "";
            String errorMessage = "";

            // One INSERT per result row. The internal id, external id and error message come from
            // the result, and the table name is recordName.
            for( int i = 0; i < allResults.size(  ); i++ )
            {
                result     = (ItemFields)allResults.elementAt( i );
                internalId = result.getValue( "baseref_internalid" );
                externalId = result.getValue( "baseref_externalid" );
                errorMessage  = result.getValue( "errormessage" );

                // Each value is passed through escapeSqlLiteral, so quotes are doubled and null
                // becomes an empty literal.
                request.setValue( "query", "INSERT INTO LastResultInfo#TEMP (InternalId, ExternalId, ErrorMessage, TableName) VALUES ('" + escapeSqlLiteral( internalId ) + "', '" + escapeSqlLiteral( externalId ) + "', '" + escapeSqlLiteral( errorMessage ) + "', '" + escapeSqlLiteral( recordName ) + "')" );
                request.setValue( "connection", "" );
                results.clear();

                context.execute( new SqlExecuteRequest(), request, null );
            }
        }

        // Runs only when everything above succeeded, because there is no finally block.
        dropTempTable( tempTableQuery );
    }

    /**
     * Finds a member by name, ignoring case. The base chain is searched first, then the node's
     * attributes, then its children, and null is returned when nothing matches. If the same name
     * exists on a base and on the node, the base's member wins.
     */
    protected MetadataNode findFieldByName( MetadataNode current, String name )
    {
        MetadataNode field = null;

        // The recursion reaches the deepest base first, so the deepest match is returned.
        if( current.baseType != null )
            field = findFieldByName( current.baseType, name );

        // A simple node without a base has no members, so it always yields null.
        if( ( field == null ) && ( current instanceof MetadataComposite ) )
        {
            MetadataComposite composite = (MetadataComposite)current;

            for( int i = 0; i < composite.attributes.size(  ); i++ )
            {
                MetadataNode child = (MetadataNode)composite.attributes.elementAt( i );

                if( name.equalsIgnoreCase( child.name ) == false )
                    continue;

                field = child;

                break;
            }

            // Attributes are searched before children, so an attribute and a child with the same
            // name resolve to the attribute.
            if( field == null )
            {
                for( int i = 0; i < composite.children.size(  ); i++ )
                {
                    MetadataNode child = (MetadataNode)composite.children.elementAt( i );

                    if( name.equalsIgnoreCase( child.name ) == false )
                        continue;

                    field = child;

                    break;
                }
            }
        }

        return field;
    }

    /**
     * Stores the job id and status from the first row of results, which must hold the async
     * response of the send just made. Nothing is stored when results is empty. With
     * dropLastResults set, LastResultInfo#TEMP is dropped first.
     */
    protected void recordJobInfo( String recordName, boolean dropLastResults )
        throws SearchException
    {
        ItemFields request = context.createItemFields(  );

        // The drop runs even when there is no job row to record.
        if( dropLastResults == true )
        {
            request.setValue( "query", "DROP TABLE IF EXISTS LastResultInfo#TEMP" );
            request.setValue( "connection", "" );

            context.execute( new SqlExecuteRequest(), request, null );
        }

        // An empty results vector means no job id came back, so Info#TEMP is neither created nor
        // written.
        if( results.size(  ) > 0 )
        {
            request.setValue( "query", "CREATE TABLE IF NOT EXISTS Info#TEMP (JobId String(30), Status String(30), TableName String(255))" );
            request.setValue( "connection", "" );

            context.execute( new SqlExecuteRequest(), request, null );

            // Only the first row is read, one job per send.
            ItemFields jobRow = (ItemFields)results.elementAt( 0 );
            String     jobId  = jobRow.getValue( "netsuite:jobid" );
            String     status = jobRow.getValue( "netsuite:status" );

            // The job id, status and record name are quote-escaped before insertion. results is
            // cleared afterwards, so the caller sees it empty.
            request.setValue( "query", "INSERT INTO Info#TEMP (JobId, Status, TableName) VALUES ('" + escapeSqlLiteral( jobId ) + "', '" + escapeSqlLiteral( status ) + "', '" + escapeSqlLiteral( recordName ) + "')" );
            request.setValue( "connection", "" );
            results.clear();

            context.execute( new SqlExecuteRequest(), request, null );
        }
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal
    private static String escapeSqlLiteral( String value )
    {
        // A null becomes an empty string, so it is stored as '' in the inserted rows.
        if( value == null )
            return "";

        // Example: it's becomes it''s, which SQL reads back as a single quote inside the literal.
        return value.replace( "'", "''" );
    }
}
