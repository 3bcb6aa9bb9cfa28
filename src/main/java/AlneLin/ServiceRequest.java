package AlneLin;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * One request to a data service: the record that describes it, the stream its answer goes to,
 * its state and its named header tables.
 */
public class ServiceRequest {
    public OutputStream outputStream;
    public RequestState state = new RequestState();
    private final ItemFields record;
    private final Hashtable headers = new Hashtable();

    public ServiceRequest(ItemFields record, OutputStream outputStream) {
        this.record = record;
        this.outputStream = outputStream;
    }

    public ItemFields getRecord() {
        return record;
    }

    /**
     * The header table of that name, made empty on first use.
     */
    public Hashtable getHeaders(String name) {
        Hashtable table = (Hashtable) headers.get(name);
        if (table == null) {
            table = new Hashtable();
            headers.put(name, table);
        }
        return table;
    }
}
