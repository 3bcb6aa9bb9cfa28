package AlneLin;

import java.nio.charset.StandardCharsets;

/**
 * The base of a response: its body text, format, encoding, content type and attached file, and
 * the properties it answers. Subclasses write the body and pass the events on.
 */
public abstract class ResponseBase implements ResponseSink {
    protected final Object parent;
    protected final Object owner;
    /** Options passed on to the content buffer. */
    protected Object options;
    protected String defaultEncoding = "UTF-8";
    /** Where values and elements go instead of the parent; null passes them on. */
    protected Object outputTarget;
    /** The encoding set by setEncoding, read by the content buffer. */
    protected String encoding = defaultEncoding;
    private boolean buffered;
    private long length = -1L;
    private int format = 4;
    private String contentType;
    private String attachedFile;
    private String text;

    public ResponseBase(Object parent, Object owner) {
        this.parent = parent;
        this.owner = owner;
    }

    public void setBuffered(boolean b) {
        buffered = b;
    }

    public boolean isBuffered() {
        return buffered;
    }

    /** The base has no properties of its own: every name is unknown. */
    protected String handleProperty(PropertyRequest prop) throws ResponseException {
        throw new ResponseException(301, "Unknown property \"" + prop.getName() + "\".");
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** 1 XML, 2 JSON, 4 default, 5 binary text. */
    public void setFormat(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public String getAttachedFile() {
        return attachedFile;
    }

    public void setAttachedFile(String attachedFile) {
        this.attachedFile = attachedFile;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text given to setText, as UTF-8 bytes (none before). */
    public byte[] getBody() {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public abstract void writeXmlText(String text) throws ResponseException;

    public abstract void writeJsonText(String text) throws ResponseException;

    public abstract void writeBinaryText(String text) throws ResponseException;

    public abstract void reportEvent(String eventName, int level, String message, String format);

    public abstract void reportWarning(int code, String message);

    // A response keeps no progress, detail or chunk state: these reports are ignored.

    public void reportInfo(int sev, String msg) {
    }

    public void reportProgress(int percent) {
    }

    public void reportWarningCode(int type) {
    }

    public void reportCountDetail(String type, int count, String level) {
    }

    public void reportChunk(int type, long contentLength, int index, byte[] data) {
    }

    public void reportDone(int count) {
    }
}
