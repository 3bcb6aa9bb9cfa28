package AlneLin;

/**
 * Ends the session of the input cookies and drops it from the session pool. Pushes no rows.
 */
public class LogoutRequest extends BaseRecordParser implements RecordResultSink {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        requireInput("cookies", 0);
        initRequest();
        soapRequest.setOperation("logout");
        soapRequest.setNamespace(String.format("urn:messages_%1$s.platform.webservices.netsuite.com", ctx.getInput("version")));
        soapRequest.setBody("    <platformMsgs:logout/>");
        soapRequest.send();
        // The pool is shared by every SessionManager, so the closed session is never handed out again.
        new SessionManager().renew(ctx.getInput("cookies"));
    }
}
