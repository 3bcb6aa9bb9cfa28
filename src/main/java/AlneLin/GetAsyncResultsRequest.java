package AlneLin;

/**
 * Returns the write responses of the async job named by the input jobid, page pageindex (default 1): one row per
 * write response, failed ones included with their status detail.
 */
public class GetAsyncResultsRequest extends ListWriteRequest {
    protected String operationName() {
        return "getAsyncResult";
    }

    protected String requestContent() throws SearchException {
        requireInput("jobid", 0);

        String pageIndex = StringUtils.isEmpty(context.getInput("pageindex")) ? "1" : context.getInput("pageindex");

        return "      <platformMsgs:jobId>" + StringUtils.escapeXml(context.getInput("jobid")) + "</platformMsgs:jobId>\r\n"
            + "      <platformMsgs:pageIndex>" + StringUtils.escapeXml(pageIndex) + "</platformMsgs:pageIndex>";
    }

    protected void readAnswer(String response, String responsePath) throws SearchException {
        readWriteResponses(response, responsePath + "asyncresult/writeresponselist", true);
    }
}
