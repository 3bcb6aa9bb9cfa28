package AlneLin;

/**
 * Reads the service's clock: one row with status_issuccess and servertime.
 */
public class GetServerTimeRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String answer = call("getServerTime", "    <platformMsgs:getServerTime/>");
        pushRows(ctx, answer, responsePath("getServerTime") + "getservertimeresult");
    }
}
