package AlneLin;

/**
 * Lists the saved searches of the input searchtype (customer, transaction, ...): one row per
 * search with recordref_internalid, recordref_scriptid and name.
 */
public class GetSavedSearchRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String body = "    <platformMsgs:getSavedSearch><platformMsgs:record searchType=\"" + required("searchtype")
            + "\"/></platformMsgs:getSavedSearch>";
        pushRows(ctx, call("getSavedSearch", body), responsePath("getSavedSearch") + "getsavedsearchresult/recordreflist/recordref");
    }
}
