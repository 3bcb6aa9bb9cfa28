package AlneLin;

/**
 * Reads every record of the type recordtype (a value of GetAllRecordType, such as currency); one
 * row per record with totalrecords.
 */
public class GetAllRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String body = "    <platformMsgs:getAll><platformMsgs:record recordType=\"" + required("recordtype") + "\"/></platformMsgs:getAll>";
        pushPagedResult(call("getAll", body), responsePath("getAll") + "getallresult");
    }
}
