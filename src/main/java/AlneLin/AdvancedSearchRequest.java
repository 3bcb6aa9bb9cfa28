/*
 * Builds table and column metadata for a remote web service's records from its XSD schemas,
 * pushing one output row per record table and, when asked, one row per repeating child list.
 * execute first makes a cache subfolder per environment and version, then either loads every
 * cached .xsd or fetches the WSDL, collects its schema imports, and downloads, caches and loads
 * each one through MetadataCatalog. It then scans the catalog's types, keeping Record-derived
 * composites sorted by name and indexing search-record and search-row types by name, and resolves
 * base types. writeTableMetadata and the recursive writeFieldMetadata emit the columns, reading
 * the listName field that execute sets earlier in the same call.
 */
package AlneLin;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdvancedSearchRequest extends BaseRecordParser implements RecordResultSink
{
  /**
   * Part of the tablename input after its first underscore; for example "Invoice_itemList" leaves
   * "itemList" here and "Invoice" as the table. Empty means whole tables are reported.
   */
  private String listName="";
  /**
   * Returns the XML description of the accepted inputs and outputs, splicing the infoPrefix,
   * infoInputs and infoSuffix fragments into fixed markup.
   */
  public String describe()
  {
    return "<rsb:info desc='Describes the native lists in NetSuite. This will only return default table names and columns defined in the xsd schema files.'>" +
               "<ns prefix='netsuite' name='http://www.vendor.example/ns?NetsuiteOps/v1/'/>" +
               infoPrefix+
               "<input name='pushtableonly'    desc='A boolean determining if only the table information should be pushed. Column information will not be included if this is true.' default='false' />" +
               "<input name='tablename'        desc='Specifies the table to return results for.' />" +
               "<input name='searchname'       desc='The name of the search to use instead of the name of the entity. Only specify if you are specifying the tablename. For instance, Transaction could be specified to match on TransactionBasicSearch instead of say InvoiceBasicSearch.' />" +
               "<input name='netsuitemetadatafolder'    desc='A directory where the schema files (xsd) files are located. If no files are found in the directory, they will be downloaded and saved here.' />" +
               "<input name='exceptiononfilewrite'  desc='A boolean indicating if exceptions when trying to write the files should be thrown.' default='true' />" +
               infoInputs+
               "<output name='*' desc='Outputs may vary depending on the returned entity.' />" +
               infoSuffix+
       "</rsb:info>";
  }

  
  
  /**
   * Static, so every instance locks the same object and only one request at a time reads or
   * downloads schemas into the catalog.
   */
  private static String syncLock="";
  public void execute (RequestContext2 context) throws SearchException
  {
    // Stored on the instance because writeTableMetadata, writeFieldMetadata and resolveTypes read
    // inputs through this.context.
    this.context=context;
    boolean exceptionWrite=true;
    // Defaults to true; only a non-empty input can turn it off, and then directory, listing and
    // file-write failures below are ignored.
    if (!StringUtils.isEmpty(context.getInput("exceptiononfilewrite"))) exceptionWrite=StringUtils.toBoolean(context.getInput("exceptiononfilewrite"), true); 
    String folder=context.getInput("netsuitemetadatafolder");
    if (StringUtils.isEmpty(folder))
      throw new InvalidCriteriaException("NetsuiteMetadataFolder must be specified.");
    // The trailing separator lets the environment subfolder be appended directly.
    if (!folder.endsWith(File.separator)) folder+=File.separator;
    
    String cacheFolder=folder;
    // For example folder "/meta/", usesandbox true and version "12" give "/meta/sandbox_12/"; a
    // false or missing usesandbox picks the production_ prefix.
    if (StringUtils.toBoolean(this.context.getInput("usesandbox"), false)) cacheFolder+="sandbox_"+context.getInput("version")+File.separator;
    else cacheFolder+="production_"+context.getInput("version")+File.separator;
    if (!StringUtils.directoryExists(cacheFolder))
    {
      try
      {
        StringUtils.createDirectory(StringUtils.getFullPath(cacheFolder));
      } catch (Exception e)
      {
        if (exceptionWrite) throw new InvalidCriteriaException(StringUtils.getMessage(e));
      }
    }
    
    // Starts empty so that a failed listing that is ignored falls through to the download branch.
    String[] existingSchemas=new String[0];
    try
    {
      existingSchemas=StringUtils.listFiles(cacheFolder, "*.xsd");
    } catch (Exception e)
    {
      if (exceptionWrite) throw new InvalidCriteriaException(StringUtils.getMessage(e));
    }
    synchronized(syncLock)
    {
      // Any cached .xsd at all means nothing is downloaded; each file is read and loaded by its
      // path.
      if (existingSchemas.length>0)
      {
        for (int i=0;i<existingSchemas.length;i++) 
        {

          String contents=StringUtils.readFile(existingSchemas[i]);

          // Each load uses a fresh MetadataCatalog built from the same context and version, and
          // the type lookups later in execute and resolveTypes do the same.
          new MetadataCatalog(context, context.getInput("version")).load(contents, existingSchemas[i]);  
        }
      }
      else
      {
        resetHttp();
        
        HttpClient.setMode("NONE");
        // The "%1$s" slot is filled by String.format with the version, so version "12" ends the
        // URL with "/wsdl/v12_0/netsuite.wsdl"; the host comes from buildHost with the sandbox
        // flag.
        String baseUrl="https://"+buildHost("webservices", (StringUtils.toBoolean(context.getInput("usesandbox"), false)))+"/wsdl/v"+"%1$s"+"_0/netsuite.wsdl";
        String wsdlUrl=String.format(baseUrl, context.getInput("version"));
        
        Vector include=new Vector();
        
        try
        {
          String webResponse=HttpClient.get(wsdlUrl);

          XmlRecordParser parser=new XmlRecordParser(context);
          Vector paths=new Vector();
          // Selects the schema import elements inside the WSDL types section; each parsed result's
          // schemaLocation attribute becomes one URL to fetch.
          paths.add("/definitions/types/schema/import");

          parser.parse(webResponse, paths, null, false);
          Vector results=parser.getResults();
          for (int i=0;i<results.size();i++)
          {
            RequestContext resultCtx=(RequestContext)results.elementAt(i);
            String location=(String)resultCtx.attributes.get("schemaLocation");
            include.add(location);
          }
        } catch (Exception e)
        {
          // Any failure fetching or parsing the WSDL ends the request before any schema is
          // downloaded.
          throw new InvalidCriteriaException(StringUtils.getMessage(e));
        }
        
        resetHttp();
        
        HttpClient.setMode("NONE");
        // Schemas are fetched one at a time in import order; a location not ending in ".xsd"
        // throws, and that throw is caught below and rewrapped, ending the whole load.
        for (int i=0;i<include.size();i++)
        {
          String url="";
          try
          {
          url=(String)include.elementAt(i);
          if (!url.endsWith(".xsd")) throw new InvalidCriteriaException("Unable to understand the url "+url+". Please make sure the url ends with a \".xsd\".");

          String contents=HttpClient.get(url);

          if (!StringUtils.isEmpty(cacheFolder))
          {
            String file=url.substring(("http://"+buildHost("webservices", StringUtils.toBoolean(this.context.getInput("usesandbox"), false)))
              .length()+6);
            
            file=file.replace("/", "_");
            
            String absoluteFolder=StringUtils.getFullPath(cacheFolder);
            if (!absoluteFolder.endsWith(File.separator)) absoluteFolder+=File.separator;
            
            // An existing file of that name is left untouched; a write failure is ignored unless
            // exceptionWrite is set.
            if (StringUtils.listFiles(absoluteFolder, file).length==0)
            {
              file=absoluteFolder+file;
              try
              {
                StringUtils.writeFile(contents, file);
              } catch (Exception e)
              {
                if (exceptionWrite) throw new InvalidCriteriaException(StringUtils.getMessage(e));
              }
            }
          }
          
          // The downloaded text is loaded even if caching failed, tagged with its URL rather than
          // a file path.
          new MetadataCatalog(context, context.getInput("version")).load(contents, url);        

        } catch (Exception e)
        {
          throw new InvalidCriteriaException(StringUtils.getMessage(e));
        }
        }
      }
    }
    
    String tablename=context.getInput("tablename");
    // specifying a list name
    if (!StringUtils.isEmpty(tablename)&&tablename.indexOf("_")>0)
    {
      // A trailing underscore, as in "Invoice_", leaves listName empty but still cuts the table
      // name to "Invoice"; an underscore at index 0 is not treated as a separator at all.
      if (tablename.lastIndexOf("_")<tablename.length()-1)
        listName=tablename.substring(tablename.indexOf("_")+1, tablename.length());
      tablename=tablename.substring(0, tablename.indexOf("_"));
    }
    
    Vector tableMetadataList=new Vector();
    Hashtable typeHash=new MetadataCatalog(context, context.getInput("version")).getTypes();
    Enumeration keys;
    Hashtable searchRecordHash=new Hashtable();
    Hashtable searchRowBasicHash=new Hashtable();
    // Only taking the key enumeration is guarded by the catalog lock; the walk below runs outside
    // it.
    synchronized(MetadataCatalog.lock)
    {
      keys=typeHash.keys();
    }
    while (keys.hasMoreElements())
    {
      String key=(String)keys.nextElement();
      MetadataNode element=(MetadataNode)typeHash.get(key);
      // Base types are linked by "prefix:name" key; a name missing from the catalog aborts the
      // request here.
      if (element.baseType==null&&!element.baseTypeName.equals(""))
      {
        if (typeHash.containsKey(element.baseTypePrefix+":"+element.baseTypeName))
          element.baseType=(MetadataNode)typeHash.get(element.baseTypePrefix+":"+element.baseTypeName);
        else
          throw new InvalidCriteriaException("Unable to understand the type "+element.baseTypeName+" while reading element "+element.name);
      }
      if (element.baseType!=null&&element.baseType.name.equals("Record"))
      {
        // Only composite Record subtypes become tables, and tablename filters them
        // case-insensitively.
        if (!(element instanceof MetadataComposite)) continue;
        if (StringUtils.isEmpty(tablename)||tablename.equalsIgnoreCase(element.name))
        {
          insertByName(tableMetadataList, element);
        }
      }
      else if (element.baseType!=null&&element.baseType.name.startsWith("SearchRecord"))
      {
        // Search types are indexed by element name so writeTableMetadata can find, say,
        // "InvoiceSearchBasic" from the table name.
        searchRecordHash.put(element.name, element);
      }
      else if (element.baseType!=null&&element.baseType.name.startsWith("SearchRowBasic"))
      {
        searchRowBasicHash.put(element.name, element);
      }
    }
    
    for (int i=0;i<tableMetadataList.size();i++)
    {
      // Links base types through the whole tree before output, since writeFieldMetadata follows
      // baseType chains and reads their values and maxOccurs.
      resolveTypes(((MetadataComposite)tableMetadataList.elementAt(i)).children);
    }
    
    // write out the results
    for (int i=0;i<tableMetadataList.size();i++)
    {
      MetadataComposite table=(MetadataComposite)tableMetadataList.elementAt(i);
      // Without a list name each table gets one row with all its columns; with one, the table row
      // is skipped and only its list rows below are written.
      if (StringUtils.isEmpty(listName))
      {
        context.setOutput("tablename", table.name);
        context.setOutput("namespaceuri", table.namespaceUri);
        context.setOutput("schemafile", table.schemaFile);
        context.setOutput("namespaceprefix", table.prefix);
        writeTableMetadata(table, searchRecordHash, searchRowBasicHash, typeHash);
        context.pushOutput();
      }
      else
      {
        resolveTypes(table.children);
      }
      // List rows are written for every list of every table when no tablename was given, or only
      // for the named list when listName is set; each reuses the table's full column set under a
      // name like "Invoice_itemList".
      if (StringUtils.isEmpty(tablename)||!StringUtils.isEmpty(listName))
      {
        for (int j=0;j<table.children.size();j++)
        {
          MetadataNode element=(MetadataNode)table.children.elementAt(j);
          if (isListElement(element)&&(listName.equalsIgnoreCase(element.name)||StringUtils.isEmpty(tablename)))
          {
            context.setOutput("tablename", table.name+"_"+element.name);
            context.setOutput("namespaceuri", table.namespaceUri);
            context.setOutput("schemafile", table.schemaFile);
            context.setOutput("namespaceprefix", table.prefix);
            context.setOutput("listname", element.name);
            writeTableMetadata(table, searchRecordHash, searchRowBasicHash, typeHash);
            context.pushOutput();
          }
        }
      }
    }
  }
  
  /**
   * Follows single-occurrence links, either to the base type or into a composite's only child when
   * that child declares maxOccurs, until it reaches a node whose maxOccurs is neither empty nor
   * "1". For example a field with maxOccurs "1" whose base composite has one child with maxOccurs
   * "unbounded" counts as a list; a dead end returns false.
   */
  private boolean isListElement(MetadataNode field) throws SearchException
  {
    boolean isList=false;
    MetadataNode element=field;
    while (!isList)
    {
      if (StringUtils.isEmpty(element.maxOccurs)||element.maxOccurs.equals("1"))
      {
        if (element.baseType!=null) element=element.baseType;
        else 
        {
          if (element instanceof MetadataComposite)
          {
            MetadataComposite complexElement=(MetadataComposite)element;
            if (complexElement.children.size()==1&&!StringUtils.isEmpty(((MetadataNode)complexElement.children.elementAt(0)).maxOccurs)) element=(MetadataNode)complexElement.children.elementAt(0);
            else break;
          } 
          else break;
        }
      }
      else isList=true;
    }
    return isList;
  }
  
  /**
   * Walks the same chain as isListElement, but level counts the steps taken so the starting node's
   * own maxOccurs is ignored; the walk stops with false at the first deeper node whose maxOccurs
   * is "1". A repeating field itself is therefore not reported, only a list reached through its
   * type.
   */
  private boolean containsList(MetadataNode field) throws SearchException
  {
    boolean containsList=false;
    MetadataNode element=field;
    int level=0;
    while (!containsList)
    {
      if (level>0&&!StringUtils.isEmpty(element.maxOccurs)&&!element.maxOccurs.equals("1")) containsList=true;
      else if (level>0&&element.maxOccurs.equals("1")) {containsList=false; break;}
      else
      {
        if (element.baseType!=null) {element=element.baseType; level++;}
        else 
        {
          if (element instanceof MetadataComposite)
          {
            MetadataComposite complexElement=(MetadataComposite)element;
            if (complexElement.children.size()==1&&!StringUtils.isEmpty(((MetadataNode)complexElement.children.elementAt(0)).maxOccurs)) {element=(MetadataNode)complexElement.children.elementAt(0); level++;}
            else break;
          } 
          else break;
        }
      }
    }
    return containsList;
  }
  
  private void writeTableMetadata(MetadataComposite table, Hashtable searchRecordHash, Hashtable searchRowBasicHash, Hashtable typeHash) throws SearchException
  {
    Hashtable basicCriteriaFields=new Hashtable();
    Hashtable basicSearchColumnFields=new Hashtable();
    
    String searchName="";
    String searchSuffix="";
    // The searchname input is honoured only together with tablename; otherwise the table's own
    // name is the search base.
    if (!StringUtils.isEmpty(context.getInput("tablename")) && !StringUtils.isEmpty(context.getInput("searchname")))
      searchName=context.getInput("searchname");
    if (searchName.equals("")) searchName=table.name;
    boolean basic=false;
    // basic is decided on its own, so criteria fields come from the SearchBasic type even when the
    // Advanced or plain Search suffix is chosen. For example with InvoiceSearchBasic and
    // InvoiceSearchAdvanced present, the output is "InvoiceSearchAdvanced" and basic is true.
    if (searchRecordHash.containsKey(searchName+"SearchBasic"))
    {
      basic=true;
    }
    if (searchRecordHash.containsKey(searchName+"SearchAdvanced"))
    {
      searchSuffix="SearchAdvanced";
    }
    else if (searchRecordHash.containsKey(searchName+"Search"))
    {
      searchSuffix="Search";
    }
    else if (basic)
    {
      searchSuffix="SearchBasic";
    }
    
    if (!StringUtils.isEmpty(searchName)&&!StringUtils.isEmpty(searchSuffix))
    {
      context.setOutput("searchname", searchName+searchSuffix);
    }
    
    // With pushtableonly set, only the searchname output is added and no column is written.
    if (!StringUtils.toBoolean(context.getInput("pushtableonly"), false))
    { 
      if (basic)
      {
        MetadataComposite searchComplex=(MetadataComposite)searchRecordHash.get(searchName+"SearchBasic");
        for (int j=0;j<searchComplex.children.size();j++)
        {
          MetadataNode complexElement=(MetadataNode)searchComplex.children.elementAt(j);
          // Names are lowercased so field paths can match them regardless of case.
          basicCriteriaFields.put(complexElement.name.toLowerCase(), complexElement);
        }

        if (searchRowBasicHash.containsKey(searchName+"SearchRowBasic"))
        {
          MetadataComposite searchRowBasicComplex=(MetadataComposite)searchRowBasicHash.get(searchName+"SearchRowBasic");
          for (int j=0;j<searchRowBasicComplex.children.size();j++)
          {
            MetadataNode complexElement=(MetadataNode)searchRowBasicComplex.children.elementAt(j);
            basicSearchColumnFields.put(complexElement.name.toLowerCase(), complexElement);
          }
        }
      }
      // Table attributes are written before child elements, both starting from an empty path with
      // no list flag.
      writeFieldMetadata(table.attributes, "attribute", "", false, basicCriteriaFields, basicSearchColumnFields, "", "");
      writeFieldMetadata(table.children, "element", "", false, basicCriteriaFields, basicSearchColumnFields, "", "");
    }
  }
  
  /**
   * Nested attribute paths join with "." and nested element paths with ","; for example child
   * "city" of "address" is "address,city" and attribute "id" of it is "address.id". Nested fields
   * that match no search field inherit the searchColumn and criteriaType passed down from their
   * parent.
   */
  private void writeFieldMetadata(Vector fields, String type, String pathName, boolean parentList, Hashtable basicCriteriaFields, Hashtable basicSearchColumnFields, String basicSearchColumn, String basicCriteriaType) throws SearchException
  {
    for (int i=0;i<fields.size();i++)
    {
      // Each field starts from its parent's flag, so a repeating field does not mark its siblings.
      boolean isList=parentList;
      String criteriaType="";
      String searchColumn="";
      MetadataNode element=(MetadataNode)fields.elementAt(i);
      context.setOutput(type+"#", pathName+(element.name));
      // Writes "prefix:name", or the bare type name when the prefix is empty.
      context.setOutput(type+"type#", (element.typePrefix.equals("")?"":element.typePrefix+":")+element.typeName);
      context.setOutput(type+"minoccurs#", element.minOccurs);
      context.setOutput(type+"maxoccurs#", element.maxOccurs);
      
      if (basicCriteriaFields.containsKey((pathName+element.name).toLowerCase()))
      {
        criteriaType=((MetadataNode)basicCriteriaFields.get(element.name.toLowerCase())).typeName;
        context.setOutput(type+"criteriatype#", criteriaType);
      }
      else
      {
        context.setOutput(type+"criteriatype#", basicCriteriaType);
      }
      
      if (basicSearchColumnFields.containsKey((pathName+element.name).toLowerCase()))
      {
        searchColumn=((MetadataNode)basicSearchColumnFields.get(element.name.toLowerCase())).name;
        context.setOutput(type+"searchcolumn#", searchColumn);
      }
      else
      {
        context.setOutput(type+"searchcolumn#", basicSearchColumn);
      }
      
      // A repeating field is marked unless it is the list being reported or sits directly inside
      // it; with listName "itemList", a child "item" at path "itemList," with maxOccurs
      // "unbounded" keeps only its parent's flag.
      if (!StringUtils.isEmpty(element.maxOccurs)&&!element.maxOccurs.equals("1")&&(StringUtils.isEmpty(listName)||(!listName.equalsIgnoreCase(element.name)&&!pathName.endsWith(listName+","))))
        isList=true;
  
      context.setOutput(type+"onlist#", ""+isList);
      
      // Enumeration values of the field itself come first, then those of its direct base type,
      // joined with ", ", so values A and B give "A, B".
      StringBuilder buffer=new StringBuilder();
      if (element instanceof MetadataSimple)
      {
        MetadataSimple enumElement=(MetadataSimple)element;
        for (int j=0;j<enumElement.values.size();j++)
        {
          if (buffer.length()==0)
            buffer.append((String)enumElement.values.elementAt(j));
          else
            buffer.append(", "+(String)enumElement.values.elementAt(j));
        }
      }
      if (element.baseType!=null&&element.baseType instanceof MetadataSimple)
      {
        MetadataSimple enumElement=(MetadataSimple)(element.baseType);
        for (int j=0;j<enumElement.values.size();j++)
        {
          if (buffer.length()==0)
            buffer.append((String)enumElement.values.elementAt(j));
          else
            buffer.append(", "+(String)enumElement.values.elementAt(j));
        }
      }
      
      context.setOutput(type+"values#", buffer.toString());
      
      boolean containsList=containsList(element);
      context.setOutput(type+"containslist#", ""+containsList);
      
      // walk the chain of complex base types; a list on a base type only marks the nested fields
      boolean complexElement=true;
      MetadataNode baseElement=element;
      boolean nestedList=isList;
      // Each composite in the base chain adds its members under this field's path; once a base in
      // the chain repeats, nestedList stays true for all deeper bases.
      while (complexElement)
      {
        if (baseElement.baseType!=null&&baseElement.baseType instanceof MetadataComposite)
        {
          MetadataComposite complex=(MetadataComposite)baseElement.baseType;        
          if (!StringUtils.isEmpty(complex.maxOccurs)&&!complex.maxOccurs.equals("1"))
          {
            nestedList=true;
          }
          writeFieldMetadata(complex.attributes, type, pathName+(element.name)+".", nestedList, basicCriteriaFields, basicSearchColumnFields, searchColumn, criteriaType);
          writeFieldMetadata(complex.children, type, pathName+(element.name)+",", nestedList, basicCriteriaFields, basicSearchColumnFields, searchColumn, criteriaType);
          
          baseElement=complex;
        }
        else
        {
          complexElement=false;
          break;
        }
      }

      // A composite field's own members use isList rather than nestedList, so a repeating base
      // type does not mark them.
      if (element instanceof MetadataComposite)
      {
        MetadataComposite composite=(MetadataComposite)element;
        writeFieldMetadata(composite.attributes, type, pathName+(composite.name)+".", isList, basicCriteriaFields, basicSearchColumnFields, searchColumn, criteriaType);
        writeFieldMetadata(composite.children, type, pathName+(composite.name)+",", isList, basicCriteriaFields, basicSearchColumnFields, searchColumn, criteriaType);
      }
    }
  }
  
  /**
   * Fills missing base-type links from the catalog and leaves unknown names unlinked rather than
   * failing; it then recurses through each composite base in the chain and through a composite
   * field's own attributes and children.
   */
  private void resolveTypes(Vector fields) throws SearchException
  {
    for (int i=0;i<fields.size();i++)
    {
      MetadataNode element=(MetadataNode)fields.elementAt(i);
      if (element.baseType==null&&!StringUtils.isEmpty(element.baseTypeName))
      {
        if (new MetadataCatalog(context, context.getInput("version")).getTypes().containsKey(element.baseTypePrefix+":"+element.baseTypeName))
          element.baseType=(MetadataNode)new MetadataCatalog(context, context.getInput("version")).getTypes().get(element.baseTypePrefix+":"+element.baseTypeName);
      }

      boolean complexElement=true;
      MetadataNode baseElement=element;
      while (complexElement)
      {
        if (baseElement.baseType!=null&&baseElement.baseType instanceof MetadataComposite)
        {
          MetadataComposite complex=(MetadataComposite)baseElement.baseType;        
          resolveTypes(complex.attributes);
          resolveTypes(complex.children);
          baseElement=complex;
        }
        else 
        {
          complexElement=false;
          break;
        }
      }
      if (element instanceof MetadataComposite)
      {
        MetadataComposite composite=(MetadataComposite)element;
        resolveTypes(composite.attributes);
        resolveTypes(composite.children);
      }
    }
  }
  
  // inserts the element keeping the list sorted by name, ignoring case
  private void insertByName(Vector tables, MetadataNode table)
  {
    boolean added=false;
    for (int j=0;j<tables.size();j++)
    {
      MetadataNode element=(MetadataNode)tables.elementAt(j);
      // The new table goes before the first entry whose lowercased name sorts after it, so equal
      // names keep arrival order; for example inserting "B" into [a, c] gives [a, B, c].
      if (table.name.toLowerCase().compareTo(element.name.toLowerCase())<0)
      {
        tables.insertElementAt(table, j);
        added=true;
        break;
      }
    }
    // Appends when no entry sorts after it, which includes an empty list.
    if (!added) tables.add(table);   
  }
}
