package AlneLin;

/**
 * Holds the bytes and state of a data holder. flush hands the bytes to the owner, writeBytes
 * appends and reports the new length as an event, close reports the end.
 */
class DataEngine {
    /** Event reported by writeBytes; its info is the new length. */
    public static final int EVENT_WRITE = 1;

    /** While true, setPosition accepts any value. */
    public boolean initializing = false;

    private final DataHolder owner;
    private final DataHolder events;
    private byte[] bytes = null;
    private String name = "";
    private String mimeType = "";
    private int position = 0;
    private int limit = 0;
    private int count = 0;
    private boolean initialState = false;
    private boolean enabled = false;
    private boolean ready = false;
    private boolean closed = false;

    public DataEngine(DataHolder owner, DataHolder events) {
        this.owner = owner;
        this.events = events;
    }

    public void setInitialState(boolean initialState) throws ApiException {
        this.initialState = initialState;
    }

    public void setPosition(int position) throws ApiException {
        if (!initializing && (position < 0 || position > getLength())) {
            throw new ApiException(201, "Position " + position + " is outside 0.." + getLength() + ".");
        }
        this.position = position;
    }

    public void setMimeType(String mimeType) throws ApiException {
        this.mimeType = mimeType;
    }

    public void setLimit(int limit) throws ApiException {
        this.limit = limit;
    }

    public void setCount(int count) throws ApiException {
        this.count = count;
    }

    public void setEnabled(boolean enabled) throws ApiException {
        this.enabled = enabled;
    }

    public void setReady(boolean ready) throws ApiException {
        this.ready = ready;
    }

    public void setClosed(boolean closed) throws ApiException {
        this.closed = closed;
    }

    public void setBytes(byte[] bytes) throws ApiException {
        this.bytes = bytes;
    }

    public void setName(String name) throws ApiException {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The bytes as text in the platform charset, the one setText encodes with.
     */
    public String getText() {
        return bytes == null ? "" : new String(bytes);
    }

    public int getLength() {
        return bytes == null ? 0 : bytes.length;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getLimit() {
        return limit;
    }

    public int getCount() {
        return count;
    }

    /**
     * The named property as text; an unknown name throws code 202.
     */
    public String getProperty(String property) throws ApiException {
        switch (property) {
            case "text": return getText();
            case "name": return name;
            case "position": return String.valueOf(position);
            case "mimeType": return mimeType;
            case "limit": return String.valueOf(limit);
            case "count": return String.valueOf(count);
            case "length": return String.valueOf(getLength());
            case "enabled": return String.valueOf(enabled);
            case "ready": return String.valueOf(ready);
            case "closed": return String.valueOf(closed);
            default: throw new ApiException(202, "Unknown property \"" + property + "\".");
        }
    }

    /**
     * Hands the bytes and name to the owner.
     */
    public void flush() throws ApiException {
        owner.notifyData(bytes, name, 0);
    }

    public void writeBytes(byte[] buffer) throws ApiException {
        byte[] all = java.util.Arrays.copyOf(bytes == null ? new byte[0] : bytes, getLength() + buffer.length);
        System.arraycopy(buffer, 0, all, all.length - buffer.length, buffer.length);
        bytes = all;
        events.notifyEvent(EVENT_WRITE, String.valueOf(bytes.length));
    }

    public void close() throws ApiException {
        closed = true;
        owner.notifyEnd();
    }
}
