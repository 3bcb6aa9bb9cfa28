package AlneLin;

/**
 * Reads the domains of the input account: one row with status_issuccess and
 * datacenterurls_restdomain, datacenterurls_webservicesdomain, datacenterurls_systemdomain.
 */
public class GetDataCenterUrlsRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String body = "    <platformMsgs:getDataCenterUrls><platformMsgs:account>" + required("account")
            + "</platformMsgs:account></platformMsgs:getDataCenterUrls>";
        pushRows(ctx, call("getDataCenterUrls", body), responsePath("getDataCenterUrls") + "getdatacenterurlsresult");
    }
}
