package AlneLin;

/**
 * Reports the status of the async job named by the input jobid: one row with jobid, status, percentcompleted and
 * estremainingduration.
 */
public class CheckAsyncStatusRequest extends ListWriteRequest {
    protected String operationName() {
        return "checkAsyncStatus";
    }

    protected String requestContent() throws SearchException {
        requireInput("jobid", 0);

        return "      <platformMsgs:jobId>" + StringUtils.escapeXml(context.getInput("jobid")) + "</platformMsgs:jobId>";
    }

    protected void readAnswer(String response, String responsePath) throws SearchException {
        pushRows(response, responsePath + "asyncstatusresult");
    }
}
