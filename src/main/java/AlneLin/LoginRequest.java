package AlneLin;

import java.util.Vector;

/**
 * Logs in with the passport of the inputs email, password, account and role. Pushes one row:
 * "cookies" (the session cookie) and the fields of the session response.
 */
public class LoginRequest extends BaseRecordParser implements RecordResultSink {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        // A login never sends a cookie: on a retry the inputs still hold the timed-out one.
        soapRequest = new SoapRequest(ctx.getInput("webservicesurl"), ctx.getInput("version"), "");
        soapRequest.setOperation("login");
        soapRequest.setNamespace(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", ctx.getInput("version")));
        soapRequest.setBody("    <platformMsgs:login>" + passportXml() + "</platformMsgs:login>");
        String answer = soapRequest.send();

        ctx.setOutput("cookies", soapRequest.getCookies());
        Vector paths = new Vector();
        paths.add("/envelope/body/loginresponse/sessionresponse");
        new XmlRecordParser(ctx).parse(answer, paths);
    }
}
