package AlneLin;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the records of one type deleted in a range: the type is the input type, else that of the
 * input table in the table catalogue (TableSearchRequest): its name with a lower-case first letter
 * ("Customer" becomes customer), or customRecord and the script id of a custom table; the range is the
 * NetsuiteGetDeletedStart / NetsuiteGetDeletedEnd values of "_query" (start only: after, end
 * only: before, neither: any date). Reads every page; one row per deleted record with deleteddate,
 * record_internalid, record_type and record_name.
 */
public class GetDeletedRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String type = ctx.getInput("type"), scriptId = "";
        if (StringUtils.isEmpty(type)) {
            requireInput("table", 0);
            ItemFields lookup = ctx.createItemFields();
            lookup.setValue("tablename", ctx.getInput("table"));
            lookup.setValue("connectionobject", ConnectionUtil.getConnection(ctx));
            List<ItemFields> tables = new ArrayList<ItemFields>();
            ctx.execute(new TableSearchRequest(), lookup, tables::add);
            if (tables.isEmpty()) {
                throw new InvalidCriteriaException("Unable to find a table that matches " + ctx.getInput("table") + ".");
            }
            String name = tables.get(0).getValue("tablename");
            boolean custom = StringUtils.toBoolean(tables.get(0).getValue("iscustomtable"), false);
            type = custom ? "customRecord" : name.substring(0, 1).toLowerCase() + name.substring(1);
            scriptId = custom ? tables.get(0).getValue("scriptid") : "";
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
            + searchValue("searchValue", type) + "</platformCore:type>"
            + (scriptId.isEmpty() ? "" : "<platformCore:scriptId operator=\"is\">" + searchValue("searchValue", scriptId) + "</platformCore:scriptId>")
            + "</platformMsgs:getDeletedFilter>";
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
