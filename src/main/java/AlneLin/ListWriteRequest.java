package AlneLin;

import java.util.Vector;

/**
 * Base of the list write operations (addList, updateList, upsertList, deleteList), their async forms and the async
 * job operations: sends one SOAP operation whose body is the given content and reads its write responses or its
 * job status.
 */
public abstract class ListWriteRequest extends BaseRecordParser implements RecordResultSink, ColumnMetadataSource {
    // Name of the status detail in the rows being read: "" for the top-level status, "status_" for writeResponse rows
    private String detailPrefix = "";

    // True when every writeResponse row is pushed as it is, failed ones included
    private boolean pushAll = false;

    /**
     * The operation element and SOAPAction name, for instance addList or asyncAddList.
     */
    protected abstract String operationName();

    /**
     * The text inside the operation element: the values of the multi-valued input record, as written.
     */
    protected String requestContent() throws SearchException {
        requireInput("record", 0);

        StringBuilder records = new StringBuilder();

        for (int i = 0; i < context.getInputCount("record"); i++) {
            if (i > 0)
                records.append("\r\n");

            records.append(context.getInputAt("record", i));
        }

        return records.toString();
    }

    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        requireConnectionProperty("webservicesurl");

        String name = operationName();
        String content = requestContent();

        readAnswer(call(name, "    <platformMsgs:" + name + ">\r\n" + content + "\r\n    </platformMsgs:" + name + ">"),
            responsePath(name));
    }

    /**
     * Reads the answer below responsePath: an async operation pushes its job status row, a sync one its write
     * responses.
     */
    protected void readAnswer(String response, String responsePath) throws SearchException {
        if (operationName().startsWith("async"))
            pushRows(response, responsePath + "asyncstatusresult");
        else
            readWriteResponses(response, responsePath + "writeresponselist", false);
    }

    /**
     * Pushes one row per element at path to this operation's sink, named as XmlRecordParser names them.
     */
    protected void pushRows(String response, String path) throws SearchException {
        Vector paths = new Vector();
        paths.add(path);
        new XmlRecordParser(context).parse(response, paths);
    }

    /**
     * A failed top-level status of the writeResponseList throws; each writeResponse row is then pushed. A failed
     * row is pushed with errormessage "code: message" when pushAll or the input pusherrors is true, else it throws.
     */
    protected void readWriteResponses(String response, String listPath, boolean pushAll) throws SearchException {
        RequestContext2 rows = new RequestContext2(context, context.createItemFields(), this);
        Vector paths = new Vector();

        this.pushAll = pushAll;
        detailPrefix = "";
        paths.add(listPath + "/status");
        new XmlRecordParser(rows).parse(response, paths);

        detailPrefix = "status_";
        paths.set(0, listPath + "/writeresponse");
        new XmlRecordParser(rows).parse(response, paths);
    }

    /**
     * Receives the status and writeResponse rows read by readWriteResponses.
     */
    public void addRecord(ItemFields row) throws SearchException {
        boolean success = "true".equalsIgnoreCase(row.getValue("status_issuccess"));
        boolean topLevel = detailPrefix.length() == 0;
        String code = row.getValue(detailPrefix + "statusdetail_code");
        String message = row.getValue(detailPrefix + "statusdetail_message");

        if (!success && (topLevel || !(pushAll || StringUtils.toBoolean(context.getInput("pusherrors"), false))))
            throw new SearchException(code, "Error Code: " + code + " " + message);

        if (topLevel)
            return;

        if (!success && !pushAll)
            row.setValue("netsuite:errormessage", code + ": " + message);

        StringUtils.copyInto(row, context.getOutputItem(), false);
        context.pushOutput();
    }
}
