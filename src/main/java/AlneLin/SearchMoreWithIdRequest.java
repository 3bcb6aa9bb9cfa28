/*
 * Builds the searchMoreWithId body from the required searchid and pageindex inputs as element
 * text, then reads the answer with the shared paged-result logic.
 */
package AlneLin;

/**
 * Reads page pageindex of the search searchid; rows as SearchRequest.
 */
public class SearchMoreWithIdRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String body = "    <platformMsgs:searchMoreWithId><platformMsgs:searchId>" + required("searchid") + "</platformMsgs:searchId>"
            + "<platformMsgs:pageIndex>" + required("pageindex") + "</platformMsgs:pageIndex></platformMsgs:searchMoreWithId>";
        // The result is looked up under this operation's response path, with searchresult
        // appended.
        pushPagedResult(call("searchMoreWithId", body), responsePath("searchMoreWithId") + "searchresult");
    }
}
