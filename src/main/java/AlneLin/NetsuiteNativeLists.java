/*
 * Lists the enumeration values of one named simple type taken from the remote service's XSD
 * schemas. execute resolves a cache folder for the environment and version, and loads every cached
 * .xsd into a MetadataCatalog. When no files are cached, it downloads the WSDL, follows its schema
 * imports, saves each XSD to the folder and loads it. It then scans the catalog's type table for a
 * simple type whose name matches the type input and pushes one output row per value. describe
 * returns the info block that declares these inputs and the value output.
 */
package AlneLin;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NetsuiteNativeLists extends BaseRecordParser implements RecordResultSink {

	/**
	 * The shared fragments infoPrefix, infoInputs and infoSuffix are spliced between this
	 * operation's own declarations.
	 */
	public String describe() {
		return new StringBuilder().append("<rsb:info desc='Describes the native lists in NetSuite. This will only return default table names and columns defined in the xsd schema files.'>")
		               .append("<ns prefix='netsuite' name='http://www.vendor.example/ns?NetsuiteOps/v1/'/>")
		               .append(infoPrefix)
		               .append("<input name='type'             desc='Specifies the type to return results for.' required='true' />")
		               .append("<input name='netsuitemetadatafolder'    desc='A directory where the schema files (xsd) files are located. If no files are found in the directory, they will be downloaded and saved here.' />")
		               .append("<input name='exceptiononfilewrite'  desc='A boolean indicating if exceptions when trying to write the files should be thrown.' default='true' />")
		               .append(infoInputs)
		               .append("<output name='value'           desc='The value in the enumeration for the simple type.' />")
		               .append(infoSuffix)
		               .append("</rsb:info>")
		               .toString();
	}
	
	
	
	public void execute(RequestContext2 ctx) throws SearchException {
		
	  // Stored in the context field, which the later input reads use alongside ctx.
	  this.context = ctx;

	  boolean exceptionOnFileWrite = true;
      // A missing or empty input keeps the default true; otherwise StringUtils.toBoolean parses
      // the value, with true as the fallback.
      if (!StringUtils.isEmpty(context.getInput("exceptiononfilewrite"))) { // optional
        exceptionOnFileWrite = StringUtils.toBoolean(context.getInput("exceptiononfilewrite"), true);
      }
      
      
      String folder = ctx.getInput("netsuitemetadatafolder");
      if (StringUtils.isEmpty(folder))
        throw new InvalidCriteriaException("NetsuiteMetadataFolder must be specified.");
    
      // Example: folder "/data/meta" with usesandbox true and version "2" becomes
      // "/data/meta/sandbox_2/" when the separator is '/', so sandbox and production schemas live
      // in separate subfolders.
      if(!folder.endsWith(File.separator)) 
    	  folder+=File.separator;

      if(StringUtils.toBoolean(this.context.getInput("usesandbox"), false)){
    	  folder+="sandbox_"+ctx.getInput("version")+File.separator;    	 
      }else{
    	  folder+="production_"+ctx.getInput("version")+File.separator;
      }
      
      // A failure to create the folder is only thrown when exceptiononfilewrite is true; otherwise
      // execution continues.
      if(!StringUtils.directoryExists(folder)){
    	try{
    		StringUtils.createDirectory(StringUtils.getFullPath(folder));
    	}catch(Exception ex){
    		if(exceptionOnFileWrite){
    			throw new InvalidCriteriaException(StringUtils.getMessage(ex));
    		}
    	}
      }
      
      String[] xsdFiles=new String[0];
      if(!StringUtils.isEmpty(folder)){
         try {
			xsdFiles= StringUtils.listFiles(folder, "*.xsd");
		} catch (Exception ex) {
			if(exceptionOnFileWrite){
    			throw new InvalidCriteriaException(StringUtils.getMessage(ex));
    		}
		}  
      }
      
      // When cached schemas exist they are loaded as they are, and nothing is downloaded.
      if(xsdFiles.length>0){
    	  for(int i=0;i<xsdFiles.length;i++){
    		  String xsdText = StringUtils.readFile(xsdFiles[i]);
    		  new MetadataCatalog(ctx, ctx.getInput("version")).load(xsdText,xsdFiles[i]);
    	  }
      }else{

    	  //get url of the wsdl
    	  resetHttp();
    	  HttpClient.setMode("NONE");
    	  // Example: version "2" gives the path /wsdl/v2_0/netsuite.wsdl on the webservices host
    	  // chosen for sandbox or production.
    	  String wsdlUrl = String.format("https://"+buildHost("webservices", StringUtils.toBoolean(ctx.getInput("usesandbox"), false))+"/wsdl/v%1$s_0/netsuite.wsdl", ctx.getInput("version"));
    	  Vector schemaImports = new Vector();
    	  try {
    		  String data = HttpClient.get(wsdlUrl);
    		  XmlRecordParser parser = new XmlRecordParser(ctx);
    		  Vector paths = new Vector();
    		  paths.add("/definitions/types/schema/import");
    		  // Collects the import elements under the WSDL's schema types; each result's
    		  // schemaLocation attribute is the URL of one XSD to fetch. Any fetch or parse
    		  // failure aborts with InvalidCriteriaException.
    		  parser.parse(data, paths, null, false);

    		  Vector schemaVector = parser.getResults();
    		  for(int i = 0; i < schemaVector.size(); i++) {
    			  RequestContext schemaImport=(RequestContext)schemaVector.elementAt(i);
    			  String schemaUrl = (String)schemaImport.attributes.get("schemaLocation");
    			  schemaImports.add(schemaUrl);
    		  }
    	  } catch (Exception ex) {
    		  throw new InvalidCriteriaException(StringUtils.getMessage(ex));
    	  }
    	  String url;
    	  resetHttp();
    	  HttpClient.setMode("NONE");
    	  for(int i = 0; i < schemaImports.size(); i++) {

    		  try {
    			  url = (String)schemaImports.elementAt(i);
    			  // Only URLs ending in .xsd are accepted; any other URL aborts the whole run.
    			  if(!url.endsWith(".xsd"))
    				  throw new InvalidCriteriaException("Unable to understand the url "+url+". Please make sure the url ends with a \".xsd\".");
    			  String xsdText = HttpClient.get(url);
    			  if(!StringUtils.isEmpty(folder)){
    				  String filename=url.substring(("http://"+buildHost("webservices", StringUtils.toBoolean(this.context.getInput("usesandbox"), false))).length()+6).replace("/", "_");
    				  String absoluteFolder=StringUtils.getFullPath(folder);
    				  if (!absoluteFolder.endsWith(File.separator))
    					  absoluteFolder += File.separator;
    				  // An existing file with the same name is left untouched; a failed write is
    				  // only thrown when exceptiononfilewrite is true.
    				  if(StringUtils.listFiles(absoluteFolder, filename).length==0){
    					  filename=absoluteFolder+filename;	  
    					  try{
    						  StringUtils.writeFile(xsdText, filename);
    					  }catch(Exception ex){
    						  if(exceptionOnFileWrite){
    							  throw new InvalidCriteriaException(StringUtils.getMessage(ex)); 
    						  }
    					  }
    				  }
    			  }
    			  // The downloaded text is loaded whether or not it was saved, with the URL as its
    			  // source name.
    			  new MetadataCatalog(ctx, ctx.getInput("version")).load(xsdText,url);
    		  } catch (Exception ex) {
    			  throw new InvalidCriteriaException(StringUtils.getMessage(ex));
    		  } 
    	  }
      }

      Hashtable types = new MetadataCatalog(ctx, ctx.getInput("version")).getTypes();
      Enumeration schemaEnum;
      // Only the key enumeration is taken under the catalog lock; the values are read afterwards
      // without it.
      synchronized (MetadataCatalog.lock) {
    	  schemaEnum = types.keys();
      }
      
      while(schemaEnum.hasMoreElements()) {
           MetadataNode type = (MetadataNode)types.get((String)schemaEnum.nextElement());
        
           // The name comparison ignores case, and the type must be a MetadataSimple, so a
           // non-simple type with the same name is skipped.
           if(type.name.toLowerCase().equals(ctx.getInput("type").toLowerCase()) && type instanceof MetadataSimple) {
               
               // output the enumeration values of the matching type
               
               MetadataSimple en = (MetadataSimple)type;
               
               for(int i = 0; i < en.values.size(); i++) {
    
                   // Each value becomes its own row: setOutput fills the value field and
                   // pushOutput emits it.
                   ctx.setOutput("value", (String)en.values.elementAt(i));
                   
                   ctx.pushOutput();
                   
               }

               // Stops at the first matching type; if no type matches, no rows are produced.
               return;
               
           }
           
      }
	  
   }
}
