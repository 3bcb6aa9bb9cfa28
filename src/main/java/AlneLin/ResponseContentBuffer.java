package AlneLin;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the content written to a response, its flags and the error text found in it.
 */
public class ResponseContentBuffer {
    private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");
    private final ResponseBase owner;
    private StringBuilder content = new StringBuilder();
    private StringBuilder errorText = new StringBuilder();
    private boolean cacheContent = true;
    private boolean decodeStrings = true;
    private boolean ignoreExtraChars = false;
    private boolean streaming = false;
    private boolean written = false;

    /** No option is read from options. */
    public ResponseContentBuffer(ResponseBase owner, Object options) {
        this.owner = owner;
    }

    /** Drops the content and frees its memory. */
    public void release() {
        content = new StringBuilder();
        errorText = new StringBuilder();
        written = false;
    }

    /** Drops the content and the error text. */
    public void clear() {
        content.setLength(0);
        errorText.setLength(0);
        written = false;
    }

    public void write(String text) {
        content.append(text);
        written = true;
    }

    public boolean contains(String text) {
        return content.indexOf(text) >= 0;
    }

    /** Adds to the error text. */
    public void appendText(String text) {
        errorText.append(text);
    }

    public String getErrorText() {
        return errorText.toString();
    }

    public boolean isCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean b) {
        cacheContent = b;
    }

    public boolean isDecodeStrings() {
        return decodeStrings;
    }

    public void setDecodeStrings(boolean b) {
        decodeStrings = b;
    }

    public boolean isIgnoreExtraChars() {
        return ignoreExtraChars;
    }

    public void setIgnoreExtraChars(boolean b) {
        ignoreExtraChars = b;
    }

    /** Whether the contents are streamed rather than held whole. */
    public void setOption(boolean streamContents) {
        streaming = streamContents;
    }

    /** Content has been written and is not being streamed. */
    public boolean isComplete() {
        return written && !streaming;
    }

    /** No transport fills headers here: always empty. */
    public Vector getHeaders() {
        return new Vector();
    }

    public String getStatusText() {
        return "";
    }

    /** The encoding of an XML declaration in the content, else the owner's. */
    public String getEncoding() {
        Matcher m = XML_ENCODING.matcher(content);
        return m.find() ? m.group(1) : owner.encoding;
    }

    /** From the first non-blank character: JSON for { or [, XML for &lt;; else the owner's content type. */
    public String getMimeType() {
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '{' || c == '[') {
                return "application/json";
            } else if (c == '<') {
                return "text/xml";
            } else if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return owner.getContentType();
    }

    public String getFileName() {
        return "";
    }
}
