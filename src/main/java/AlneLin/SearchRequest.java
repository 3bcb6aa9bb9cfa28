package AlneLin;

/**
 * Runs a search: the input query holds the whole search element (its searchRecord and criteria)
 * and is sent as written. Pushes one row per record or search row of the first page, each with
 * totalrecords, searchid and, while pages remain, the next pageindex for SearchMoreWithIdRequest.
 */
public class SearchRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        requireInput("query", 0);
        String answer = call("search", ctx.getInput("query"));
        pushPagedResult(answer, responsePath("search") + "searchresult");
    }
}
