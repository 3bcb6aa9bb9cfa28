/*
 * Serializes query results as an XML feed held in a shared buffer. resolveSchema takes the entity
 * name, the container name and the property list from the current record. writeEntry then appends
 * one element per record, and finishFeed closes the root element and sends what remains.
 * writeResponse writes the buffer to the request's output stream and clears it, so entries can go
 * out in batches before the feed ends. resolveSchema must run before writeEntry, because
 * writeEntry reads schema's properties and uses entityName as the root tag.
 */
package AlneLin;

import java.io.OutputStream;

public class AtomFeedWriter implements ResponseWriter {

    /**
     * Default namespace declared on the root element by writeEntry.
     */
    public static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    public static final String DATA_SERVICES_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    /**
     * Bound to the m prefix in feeds for the m:type and m:null attributes, and used as the default
     * namespace of error documents.
     */
    public static final String METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";


    /**
     * Record fields read by resolveSchema; a record without the title field leaves the current
     * schema and names unchanged.
     */
    private static final String TITLE_KEY = "odata:title";
    private static final String CONTAINER_KEY = "odata:container";

    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_NO_CONTENT = 204;
    private static final int STATUS_OK = 200;

    /**
     * Element lines are indented by INDENT and property lines by DOUBLE_INDENT.
     */
    private static String INDENT = "  ";
    private static String DOUBLE_INDENT = INDENT + INDENT;

    /**
     * Holds XML not yet sent; writeResponse empties it after each write, so it only holds text
     * produced since the last write.
     */
    private StringBuffer output = new StringBuffer();
    /**
     * Set once the XML declaration and the root open tag are written; finishFeed writes the
     * closing tag only when it is set.
     */
    private boolean headerWritten = false;

    private EntitySchema schema = null;
    private String entityName = "";
    private String containerName = "";
    /**
     * Entries appended since the last batch write.
     */
    private int entryCount = 0;

    public AtomFeedWriter(){
    }

    public void writeError(ServiceRequest request, SearchException error){
        try {
            request.getHeaders("_httpheaders").put("Content-Type", "application/xml");

            output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            output.append("<" + "error" + " xmlns=\"" + METADATA_NAMESPACE + "\">\r\n");
            output.append(INDENT + "<code>" + StringUtils.escapeXml(error.getCode()) + "</code>\r\n");
            output.append(INDENT + "<message xml:lang=\"en-US\">" + StringUtils.escapeXml(error.getMessage()) + "</message>\r\n");
            output.append("</error>");
            // The error body goes through writeResponse to the same stream with status 400; any
            // Exception, including a failed write, is caught and dropped.
            writeResponse(request, STATUS_BAD_REQUEST);
        } catch (Exception ignore){}
    }

    public void finishFeed(ServiceRequest request) throws SearchException{

        // end the entity tag
        if(headerWritten)
            output.append("</"+entityName+">");

        // An empty property list sets status 204, but writeResponse still writes whatever is
        // buffered, such as the closing tag.
        if(schema.properties.size() <= 0){
            writeResponse(request, STATUS_NO_CONTENT);
        }
        else {
            flushFeed(request);
        }
    }

    public void resolveSchema(ServiceRequest request) throws SearchException {
        ItemFields record = request.getRecord();
        if(record == null || record.getValue(TITLE_KEY) == null)
            return;

        entityName = record.getValue(TITLE_KEY);
        containerName = record.getValue(CONTAINER_KEY);
        // Inside nested processing the schema comes from the entity state on top of the stack; at
        // top level it is looked up by the record's _opname field. If neither yields a value, the
        // earlier schema is kept.
        if(request.state.stack.size() > 0){
            EntityState state = (EntityState) request.state.stack.peek();
            if(state != null)
                schema = state.getSchema();
        } else {
            String opName = record.getValue("_opname");
            if(opName != null){
                schema = (EntitySchema) request.state.schemas.get(opName);
            }
        }
    }

    public void writeEntry(ServiceRequest request, ItemFields record) throws SearchException {

        // The header is written on the first entry, so a feed with no entries has no root element
        // and finishFeed adds no closing tag.
        if (!headerWritten) {
            output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            output.append("<" + entityName + " " + "xmlns=\"" + AtomFeedWriter.ATOM_NAMESPACE + "\" ");
            output.append("xmlns:m=\"" + AtomFeedWriter.METADATA_NAMESPACE + "\" >" + "\r\n");
            headerWritten = true;
        }

        // Example: containerName "Sales" and entityName "Orders" yield the quoted string
        // "InternalSalesSchema.OrdersOutput".
        String type = "\"Internal" + containerName + "Schema." + entityName + "Output\"";
        output.append(INDENT + "<element m:type=" + type + ">\r\n");

        for(int i = 0; i < schema.properties.size(); i++) {

            String property = ((SchemaProperty)schema.properties.get(i)).name;
            String value = record.getValue(property);
            // Properties are written in schema order; a field absent from the record becomes an
            // empty element with m:null="true" rather than being left out.
            if(value != null){
                output.append(DOUBLE_INDENT + "<" + property + ">");
                output.append(StringUtils.escapeXml(value));
                output.append("</" + property + ">\r\n");
            } else
                output.append(DOUBLE_INDENT + "<" + property + " m:null=\"true\"/>\r\n");
        }

        output.append(INDENT + "</element>\r\n");

        entryCount++;
        // flush the buffered entries every 150 entries
        if(entryCount > 150) {
            flushFeed(request);
            entryCount = 0;
        }
    }

    protected void flushFeed(ServiceRequest request) throws SearchException {
        writeResponse(request, STATUS_OK);
    }

    protected void writeResponse(ServiceRequest request, int responseCode) throws SearchException {
        try {

            ServerContext server = ServerContextHolder.current();

            // The status is only changed while it is below 400, so an error status set earlier is
            // kept when later output is written.
            if (server != null && server.getResponse().getStatus() < STATUS_BAD_REQUEST)
                server.getResponse().setStatus(responseCode);

            OutputStream os = request.outputStream;

            byte[] buffer = StringUtils.getBytes(output.toString());

            // Write it out

            if (os != null) {
                // With no output stream the bytes are dropped, but the buffer is still cleared.
                os.write(buffer);
                os.flush();
            }

            // Reset the string buffer

            output.setLength(0);

        } catch (Exception encountered){
            // Any failure, from setting the status or from writing the stream, is rethrown as a
            // SearchException with code rsb:ds_response and the cause's message.
            throw new SearchException("rsb:ds_response", "Unable to write an ATOM feed to the " +
                "response stream." +
                "The write failed because of the following error."+ StringUtils.getMessage(encountered));
        }
    }
}
