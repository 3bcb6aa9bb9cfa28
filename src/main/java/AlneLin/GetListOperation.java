/*
 * Performs a NetSuite getList SOAP call. execute turns each index of the type, basereftype,
 * internalid and optional scriptid inputs into one baseRef element and sends the request. It then
 * hands the returned record elements to an XmlRecordParser. getDescription documents those inputs.
 */
package AlneLin;

import java.util.Vector;

public class GetListOperation extends BaseRecordParser implements RecordResultSink {
	public String getDescription() {
	    return "<rsb:info desc='Executes a GetList operation on NetSuite. Used to get information about various types of records such as custom fields.'>"+
	              "<ns prefix='netsuite' name='http://www.scripting.example/ns?NetsuiteOps/v1/'/>"+
	              infoPrefix +
	              "<input name='basereftype#' desc='The type of base reference being used which the Type is a part of. This value must be extended from BaseRef. For instance, RecordRef or CustomizationRef.'/>" +
	              "<input name='type#' desc='The type of data to get a list of information about.'/>" +
	              "<input name='internalid#' desc='The internalid for the given element we are listing information about.'/>" +
	              "<input name='scriptid#' desc='The scriptid for the element we are listing information about.'/>" +
	              infoInputs +
	              "<input name='*' desc='Outputs may vary depending on the specified internalid and basereftype.'/>" +
	              infoSuffix +
	            "</rsb:info>";
	}

	public void execute(RequestContext2 ctx) throws SearchException {
	  this.context = ctx;
	  requireConnectionProperty("webservicesurl");

	  requireInput("type", 0);
	  requireInput("basereftype", 0);
	  requireInput("internalid", 0);

	  // Inputs are matched by index, so the i-th type, basereftype and internalid together form
	  // one reference.
	  if (ctx.getInputCount("basereftype") != ctx.getInputCount("type") || ctx.getInputCount("basereftype") != ctx.getInputCount("internalid"))
	    throw new InvalidCriteriaException("The number of inputs for type, baseref, and internalid must all match in order to perform a GetList call.");

	  final StringBuilder input = new StringBuilder();
	  for (int i = 0; i < ctx.getInputCount("type"); i++) {
	    // scriptid may have fewer values than type; indexes beyond its count simply leave out the
	    // attribute.
	    final String internalId = (ctx.getInputCount("internalid") > i) ? ("internalId=\"" + StringUtils.escapeXml(ctx.getInputAt("internalid", i)) + "\"" ) : "";
	    final String scriptId = (ctx.getInputCount("scriptid") > i) ? ("scriptId=\"" + StringUtils.escapeXml(ctx.getInputAt("scriptid", i)) + "\"") : "";
	    // For example, basereftype CustomizationRef, type customRecordType and internalid 5 give
	    // <platformMsgs:baseRef xsi:type="platformCore:CustomizationRef" internalId="5"
	    // type="customRecordType"/>.
	    input.append(String.format("      <platformMsgs:baseRef xsi:type=\"platformCore:%1$s\" %2$s %3$s type=\"%4$s\"/>\r\n",
	        StringUtils.escapeXml(ctx.getInputAt("basereftype", i)), internalId, scriptId, StringUtils.escapeXml(ctx.getInputAt("type", i))));
	  }

	  initRequest();
	  soapRequest.addHeader(getHeaderXml());
	  soapRequest.setOperation("getList");
	  // The version input is inserted into the message namespace
	  // urn:messages_<version>.platform.webservices.netsuite.com.
	  soapRequest.setNamespace(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", ctx.getInput("version")));

	  final String completeRequest = "    <platformMsgs:getList>\r\n" + input.toString() + "    </platformMsgs:getList>";
	  soapRequest.setBody(completeRequest);
	  soapRequest.addHeader(getFooterXml());

	  final String resp = soapRequest.send();

	  final Vector xpathsReq = new Vector();
	  // Only elements at this path are handed to the parser as records.
	  xpathsReq.add("/envelope/body/getlistresponse/readresponselist/readresponse/record");

	  Vector aggregates = new Vector();
	  if (!StringUtils.isEmpty(ctx.getInput("listnames"))) {
	    // listnames is comma-separated, and each entry becomes an aggregate name for the parser;
	    // for example, "addressbook,itemlist" gives two names.
	    final String[] aggs = ctx.getInput("listnames").split(",");
	    for (int x = 0; x < aggs.length; x ++) {
	      aggregates.add(aggs[x]);
	    }
	  }

	  final XmlRecordParser xp = new XmlRecordParser(ctx);
	  // When pushexactnetsuiteaggregates is given, its boolean value is passed to setPrettyPrint;
	  // otherwise the parser keeps its default.
	  if (!StringUtils.isEmpty(ctx.getInput("pushexactnetsuiteaggregates")))
	    xp.setPrettyPrint(StringUtils.toBoolean(ctx.getInput("pushexactnetsuiteaggregates"), false));

	  xp.setAggregateNames(aggregates);

	  xp.parse(resp, xpathsReq);
	}
}
