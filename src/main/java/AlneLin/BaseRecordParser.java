package AlneLin;

import java.net.URI;

/**
 * Base of the operations that call the web service: the request's context, its SOAP request, the
 * passport and preference blocks, and the checks of required inputs.
 */
public abstract class BaseRecordParser {
    /** Description fragments: the connection inputs, the common inputs and the common outputs. */
    public static String infoPrefix = "<input name='webservicesurl' desc='The URL of the web services endpoint.'/>"
        + "<input name='version' desc='The version of the web services API, for example 2013_1.'/>";
    public static String infoInputs = "<input name='cookies' desc='The session cookie; without it the passport is sent.'/>"
        + "<input name='pagesize' desc='The page size of searches.'/>";
    public static String infoSuffix = "<output name='netsuite:*' desc='The fields of each returned element.'/>";

    protected RequestContext2 context;
    protected SoapRequest soapRequest;

    /** Sets the fetcher back to anonymous GETs. */
    protected void resetHttp() {
        HttpClient.setMode("");
    }

    /**
     * The host[:port] of the webservicesurl setting when it is set, else the service's host
     * (sandbox or production).
     */
    protected String buildHost(String service, boolean sandbox) {
        String url = setting("webservicesurl");
        if (!StringUtils.isEmpty(url)) {
            URI uri = URI.create(url.trim());
            return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        }
        return service + (sandbox ? ".sandbox.netsuite.com" : ".netsuite.com");
    }

    /** A new SOAP request for the inputs webservicesurl, version and cookies. */
    protected void initRequest() {
        soapRequest = new SoapRequest(context.getInput("webservicesurl"), context.getInput("version"), context.getInput("cookies"));
    }

    /** The passport when the input cookies is empty, else nothing. */
    protected String getHeaderXml() {
        return StringUtils.isEmpty(context.getInput("cookies")) ? passportXml() : "";
    }

    /** The search preferences: bodyFieldsOnly (input bodyfieldsonly, default true) and pageSize when set. */
    protected String getFooterXml() {
        String pageSize = context.getInput("pagesize");
        return "<platformMsgs:searchPreferences><platformMsgs:bodyFieldsOnly>"
            + StringUtils.toBoolean(context.getInput("bodyfieldsonly"), true) + "</platformMsgs:bodyFieldsOnly>"
            + (StringUtils.isEmpty(pageSize) ? "" : "<platformMsgs:pageSize>" + StringUtils.escapeXml(pageSize) + "</platformMsgs:pageSize>")
            + "</platformMsgs:searchPreferences>";
    }

    /** The passport of the inputs email, password, account and role. */
    protected String passportXml() {
        return "<platformMsgs:passport><platformCore:email>" + StringUtils.escapeXml(context.getInput("email"))
            + "</platformCore:email><platformCore:password>" + StringUtils.escapeXml(context.getInput("password"))
            + "</platformCore:password><platformCore:account>" + StringUtils.escapeXml(context.getInput("account"))
            + "</platformCore:account><platformCore:role internalId=\"" + StringUtils.escapeXml(context.getInput("role"))
            + "\"/></platformMsgs:passport>";
    }

    /** Throws when value index (from 0) of the input is empty. */
    protected void requireInput(String name, int index) throws SearchException {
        if (StringUtils.isEmpty(context.getInputAt(name, index))) {
            throw new InvalidCriteriaException("The input " + name + " is required.");
        }
    }

    /** Throws when the connection setting is empty. */
    protected void requireConnectionProperty(String name) throws SearchException {
        if (StringUtils.isEmpty(connectionSettings().getValue(name))) {
            throw new InvalidCriteriaException("The connection property " + name + " is required.");
        }
    }

    /** The answer path of an operation: "/envelope/body/<op>response/". */
    protected static String responsePath(String operation) {
        return "/envelope/body/" + operation.toLowerCase() + "response/";
    }

    /**
     * Sends body (the operation element) as operation to the webservicesurl service and returns the
     * answer; a fault or a failed status throws "Error Code: CODE message".
     */
    protected String call(String operation, String body) throws SearchException {
        requireConnectionProperty("webservicesurl");
        initRequest();
        soapRequest.addHeader(getHeaderXml());
        soapRequest.setOperation(operation);
        soapRequest.setNamespace(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", context.getInput("version")));
        soapRequest.setBody(body);
        soapRequest.addHeader(getFooterXml());
        return soapRequest.send();
    }

    private ItemFields connectionSettings() {
        return ConnectionUtil.settings(context);
    }

    /** An input, else the connection setting of that name. */
    private String setting(String name) {
        String value = context.getInput(name);
        return StringUtils.isEmpty(value) ? connectionSettings().getValue(name) : value;
    }
}
