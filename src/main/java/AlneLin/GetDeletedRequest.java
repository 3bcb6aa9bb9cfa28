package AlneLin;

/**
 * Lists the records of one type deleted in a range: the type is the input type, else the input
 * table with a lower-case first letter ("Customer" becomes customer); the range is the
 * NetsuiteGetDeletedStart / NetsuiteGetDeletedEnd values of "_query" (start only: after, end
 * only: before, neither: any date). Reads every page; one row per deleted record with deleteddate,
 * record_internalid, record_type and record_name.
 */
public class GetDeletedRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String type = ctx.getInput("type");
        if (StringUtils.isEmpty(type)) {
            requireInput("table", 0);
            type = ctx.getInput("table").substring(0, 1).toLowerCase() + ctx.getInput("table").substring(1);
        }
        ItemFields query = ctx.getDocument().getTemplate("_query");
        String start = query.getValue("NetsuiteGetDeletedStart"), end = query.getValue("NetsuiteGetDeletedEnd");
        String range = "";
        if (!StringUtils.isEmpty(start) && !StringUtils.isEmpty(end)) {
            range = "<platformCore:deletedDate operator=\"within\">" + searchValue("searchValue", start) + searchValue("searchValue2", end)
                + "</platformCore:deletedDate>";
        } else if (!StringUtils.isEmpty(start) || !StringUtils.isEmpty(end)) {
            range = "<platformCore:deletedDate operator=\"" + (StringUtils.isEmpty(end) ? "after" : "before") + "\">"
                + searchValue("searchValue", StringUtils.isEmpty(end) ? start : end) + "</platformCore:deletedDate>";
        }
        String filter = "<platformMsgs:getDeletedFilter>" + range + "<platformCore:type operator=\"anyOf\">"
            + searchValue("searchValue", type) + "</platformCore:type></platformMsgs:getDeletedFilter>";
        int pages = 1;
        for (int page = 1; page <= pages; page++) {
            String answer = call("getDeleted", "    <platformMsgs:getDeleted>" + filter + "<platformMsgs:pageIndex>" + page
                + "</platformMsgs:pageIndex></platformMsgs:getDeleted>");
            pages = StringUtils.toInt(firstText(parse(answer), "totalPages"), 1);
            pushRows(ctx, answer, responsePath("getDeleted") + "getdeletedresult/deletedrecordlist/deletedrecord");
        }
    }

    private static String searchValue(String tag, String value) {
        return "<platformCore:" + tag + ">" + StringUtils.escapeXml(value) + "</platformCore:" + tag + ">";
    }
}
