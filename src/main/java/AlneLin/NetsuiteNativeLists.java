package AlneLin;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NetsuiteNativeLists extends BaseRecordParser implements RecordResultSink {

	public String describe() {
		return new StringBuilder().append("<rsb:info desc='Describes the native lists in NetSuite. This will only return default table names and columns defined in the xsd schema files.'>")
		               .append("<ns prefix='netsuite' name='http://www.vendor.example/ns?NetsuiteOps/v1/'/>")
		               .append(commonHeader)
		               .append("<input name='type'             desc='Specifies the type to return results for.' required='true' />")
		               .append("<input name='netsuitemetadatafolder'    desc='A directory where the schema files (xsd) files are located. If no files are found in the directory, they will be downloaded and saved here.' />")
		               .append("<input name='exceptiononfilewrite'  desc='A boolean indicating if exceptions when trying to write the files should be thrown.' default='true' />")
		               .append(commonInputs)
		               .append("<output name='value'           desc='The value in the enumeration for the simple type.' />")
		               .append(commonOutputs)
		               .append("</rsb:info>")
		               .toString();
	}
	
	
	
	public void listNativeTypes(RequestContext2 info) throws SearchException {
		
	  this.context = info;

	  boolean exceptionOnFileWrite = true;
      if (!StringUtils.isBlank(context.getParam("exceptiononfilewrite"))) { // optional
        exceptionOnFileWrite = StringUtils.toBoolean(context.getParam("exceptiononfilewrite"), true);
      }
      
      
      String folder = info.getParam("netsuitemetadatafolder");
    
      if(!folder.endsWith(File.separator)) 
    	  folder+=File.separator;

      if(StringUtils.toBoolean(this.context.getParam("usesandbox"), false)){
    	  folder+="sandbox_"+info.getParam("version")+File.separator;    	 
      }else{
    	  folder+="production_"+info.getParam("version")+File.separator;
      }
      
      if(!StringUtils.exists(folder)){
    	try{
    		StringUtils.createDir(StringUtils.absolutePath(folder));
    	}catch(Exception ex){
    		if(exceptionOnFileWrite){
    			throw new InvalidCriteriaException(StringUtils.errorMessage(ex));
    		}
    	}
      }
      
      String[] xsdFiles=new String[0];
      if(!StringUtils.isBlank(folder)){
         try {
			xsdFiles= StringUtils.listFiles(folder, "*.xsd");
		} catch (Exception e1) {
			if(exceptionOnFileWrite){
    			throw new InvalidCriteriaException(StringUtils.errorMessage(e1));
    		}
		}  
      }
      
      if(xsdFiles.length>0){
    	  for(int i=0;i<xsdFiles.length;i++){
    		  String cacheKey = StringUtils.baseName(xsdFiles[i]);
    		  new SchemaCache(info, info.getParam("version")).load(cacheKey,xsdFiles[i]);
    	  }
      }else{

    	  //get url of the wsdl
    	  reset();
    	  WebFetcher.setMode("NONE");
    	  String wsdlUrl = String.format("https://"+getHost("webservices", StringUtils.toBoolean(info.getParam("usesandbox"), false))+"/wsdl/v%1$s_0/netsuite.wsdl", info.getParam("version"));
    	  Vector schemaImports = new Vector();
    	  try {
    		  String data = WebFetcher.fetch(wsdlUrl);
    		  XmlRecordParser parser = new XmlRecordParser(info);
    		  Vector paths = new Vector();
    		  paths.add("/definitions/types/schema/import");
    		  parser.parse(data, paths, null, false);

    		  Vector schemaVector = parser.getResults();
    		  for(int i = 0; i < schemaVector.size(); i++) {
    			  RequestContext cntxt=(RequestContext)schemaVector.elementAt(i);
    			  String schemaUrl = (String)cntxt.attributes.get("schemaLocation");
    			  schemaImports.add(cntxt.attributes.get("schemaLocation"));
    		  }
    	  } catch (Exception ex) {
    		  throw new InvalidCriteriaException(StringUtils.errorMessage(ex));
    	  }
    	  String url;
    	  reset();
    	  WebFetcher.setMode("NONE");
    	  Hashtable schemaRefs = new Hashtable();
    	  schemaRefs.put("base", "platformCore:Record");
    	  for(int i = 0; i < schemaImports.size(); i++) {

    		  try {
    			  url = (String)schemaImports.elementAt(i);
    			  if(!url.endsWith(".xsd"))
    				  throw new InvalidCriteriaException("Unable to understand the url "+url+". Please make sure the url ends with a \".xsd\".");
    			  String res = WebFetcher.fetch(url);
    			  if(!StringUtils.isBlank(folder)){
    				  String filename=url.substring(("http://"+getHost("webservices", StringUtils.toBoolean(this.context.getParam("usesandbox"), false))).length()+6).replace("/", "_");
    				  String absoluteFolder=StringUtils.absolutePath(folder);
    				  if (!absoluteFolder.endsWith(File.separator))
    					  absoluteFolder += File.separator;
    				  if(StringUtils.listFiles(absoluteFolder, filename).length==0){
    					  filename=absoluteFolder+filename;	  
    					  try{
    						  StringUtils.saveText(res, filename);
    					  }catch(Exception ex){
    						  if(exceptionOnFileWrite){
    							  throw new InvalidCriteriaException(StringUtils.errorMessage(ex)); 
    						  }
    					  }
    				  }
    			  }
    			  new SchemaCache(info, info.getParam("version")).load(res,url);
    		  } catch (Exception ex) {
    			  throw new InvalidCriteriaException(StringUtils.errorMessage(ex));
    		  } 
    	  }
      }

      Hashtable types = new SchemaCache(info, info.getParam("version")).getAll();
      Enumeration schemaEnum;
      synchronized (SchemaCache.LOCK) {
    	  schemaEnum = types.keys();
      }
      
      while(schemaEnum.hasMoreElements()) {
           SchemaEntry type = (SchemaEntry)types.get((String)schemaEnum.nextElement());
        
           if(type.typeName.toLowerCase().equals(info.getParam("type").toLowerCase())) {
               
               // output the enumeration values of the matching type
               
               EnumType en = (EnumType)type;
               
               for(int i = 0; i < en.values.size(); i++) {
    
                   info.setResult("value", (String)en.values.elementAt(i));
                   
                   info.commit();
                   
               }

               return;
               
           }
           
      }
	  
   }
}
