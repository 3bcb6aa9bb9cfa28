package AlneLin;

import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Base of the read operations (search, getAll, getDeleted, the customization, server, role and
 * saved-search lookups): one SOAP call with the session of the input cookies, the rows of its
 * answer, and the paged answer of search, searchMoreWithId and getAll.
 */
public abstract class SoapReadRequest extends BaseRecordParser implements RecordResultSink {
    /** The text of the input name, XML-escaped; InvalidCriteriaException when it is empty. */
    protected String required(String name) throws SearchException {
        requireInput(name, 0);
        return StringUtils.escapeXml(context.getInput(name));
    }

    /**
     * Pushes one row per element at each path to this operation's sink, named as XmlRecordParser
     * names them; the input listnames gives the aggregates, pushexactnetsuiteaggregates the pretty
     * print (as getList).
     */
    protected void pushRows(RequestContext2 rows, String answer, String... paths) throws SearchException {
        Vector wanted = new Vector();
        for (int i = 0; i < paths.length; i++) {
            wanted.add(paths[i]);
        }
        Vector aggregates = new Vector();
        if (!StringUtils.isEmpty(context.getInput("listnames"))) {
            String[] names = context.getInput("listnames").split(",");
            for (int i = 0; i < names.length; i++) {
                aggregates.add(names[i]);
            }
        }
        XmlRecordParser xp = new XmlRecordParser(rows);
        if (!StringUtils.isEmpty(context.getInput("pushexactnetsuiteaggregates"))) {
            xp.setPrettyPrint(StringUtils.toBoolean(context.getInput("pushexactnetsuiteaggregates"), false));
        }
        xp.setAggregateNames(aggregates);
        xp.parse(answer, wanted);
    }

    /**
     * Pushes the records (or search rows) of the paged result at resultPath. Each row also carries
     * totalrecords, searchid and, while pages remain, pageindex = the next page; at most the input
     * limit rows are pushed when it is above 0.
     */
    protected void pushPagedResult(String answer, String resultPath) throws SearchException {
        Document doc = parse(answer);
        final String total = firstText(doc, "totalRecords");
        final String searchId = firstText(doc, "searchId");
        int page = StringUtils.toInt(firstText(doc, "pageIndex"), 1);
        final String next = page < StringUtils.toInt(firstText(doc, "totalPages"), 0) ? String.valueOf(page + 1) : "";
        final int limit = StringUtils.toInt(context.getInput("limit"), 0);
        final int[] pushed = new int[1];
        RequestContext2 rows = new RequestContext2(context, null, row -> {
            if (limit > 0 && pushed[0] >= limit) {
                return;
            }
            pushed[0]++;
            StringUtils.copyInto(row, context.getOutputItem(), false);
            context.setOutput("totalrecords", total);
            if (!StringUtils.isEmpty(searchId)) {
                context.setOutput("searchid", searchId);
            }
            if (!StringUtils.isEmpty(next)) {
                context.setOutput("pageindex", next);
            }
            context.pushOutput();
        });
        pushRows(rows, answer, resultPath + "/recordlist/record", resultPath + "/searchrowlist/searchrow/basic");
    }

    /** Runs op through this context with params; returns the rows it pushes. */
    protected Vector<ItemFields> run(RecordResultSink op, ItemFields params) throws SearchException {
        Vector<ItemFields> rows = new Vector<ItemFields>();
        context.execute(op, params, rows::add);
        return rows;
    }

    protected static Document parse(String answer) throws SearchException {
        try {
            return XmlRecordParser.parseXml(answer, true);
        } catch (Exception e) {
            throw new SearchException("500", "Unable to parse the XML answer: " + StringUtils.getMessage(e));
        }
    }

    /** The text of the first element with that local name, "" when there is none. */
    protected static String firstText(Document doc, String name) {
        NodeList found = doc.getElementsByTagNameNS("*", name);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }
}
