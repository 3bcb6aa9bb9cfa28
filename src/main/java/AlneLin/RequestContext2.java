package AlneLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The context an operation runs in: its inputs, the output item that pushOutput hands to the row
 * sink and clears, the named items ("_connection", "_query") of the language service, and the
 * messages for the host. A caller creates the root with the connection settings; execute runs an
 * operation in a child context.
 */
public class RequestContext2 implements RequestExecutor {
    private final ItemFields inputs;
    private final ItemFields output = new ItemFields();
    private final ColumnMetadataSource sink;
    private final LanguageService language;
    private final Hashtable<String, Object> services = new Hashtable<String, Object>();
    private final Vector<String[]> messages;

    /** A root context; connection becomes the "_connection" item. */
    public RequestContext2(ItemFields connection) {
        inputs = new ItemFields();
        sink = null;
        language = new LanguageService(null);
        language.setTemplate("_connection", connection);
        services.put("language.service", language);
        messages = new Vector<String[]>();
    }

    /** A child of parent with a copy of inputs; pushed rows go to sink, or nowhere when it is null. */
    public RequestContext2(RequestContext2 parent, ItemFields inputs, ColumnMetadataSource sink) {
        this.inputs = new ItemFields();
        if (inputs != null) {
            StringUtils.copyInto(inputs, this.inputs, false);
        }
        this.sink = sink;
        language = new LanguageService(parent.language);
        services.putAll(parent.services);
        services.put("language.service", language);
        messages = parent.messages;
    }

    public String getInput(String name) {
        return inputs.getValue(name);
    }

    public int getInputCount(String name) {
        return inputs.count(name);
    }

    /** Value i, counted from 0, of a multi-valued input. */
    public String getInputAt(String name, int i) {
        return inputs.getValueAt(name, i);
    }

    public ItemFields getInputs() {
        return inputs;
    }

    public ItemFields getCurrentItem() {
        return inputs;
    }

    public ItemFields getOutputItem() {
        return output;
    }

    /** Sets an output value; "name#" appends one. */
    public void setOutput(String name, String value) {
        output.setValue(name, value);
    }

    /** Hands a snapshot of the output item to the sink, then clears the output item. */
    public void pushOutput() throws SearchException {
        ItemFields row = new ItemFields();
        row.setData(output.getData());
        output.setData(new Hashtable<String, Vector<String>>());
        if (sink != null) {
            sink.addRecord(row);
        }
    }

    public ItemFields createItemFields() {
        return new ItemFields();
    }

    public Object getService(String name) {
        return services.get(name);
    }

    public void addMessage(String title, String text) {
        messages.add(new String[] {title, text});
    }

    /** The messages added so far, each a title and a text. */
    public Vector<String[]> getMessages() {
        return messages;
    }

    public void execute(RecordResultSink op, ItemFields params, ColumnMetadataSource sink) throws SearchException {
        op.execute(new RequestContext2(this, params, sink));
    }

    public LanguageService getDocument() {
        return language;
    }
}
