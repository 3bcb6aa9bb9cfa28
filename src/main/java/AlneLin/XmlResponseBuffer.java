package AlneLin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 Class for buffering a response, and possibly inspecting it during processing.
 */
public class XmlResponseBuffer extends ResponseBase implements ResponseSink {
  private ResponseContentBuffer buffer;
  private ResponseEventHandler listener;
  private String errorMessage;
  private boolean jsonContentType = false;
  private boolean streamingInput = false;

  /**
   Creates a new <code>XmlResponseBuffer</code>.
   */
  public XmlResponseBuffer(Object parent, Object owner) {
    super(parent, owner);

    // Only a ResponseEventHandler parent gets events. Otherwise every report and write method does
    // nothing.
    if (parent instanceof ResponseEventHandler) {
      listener = (ResponseEventHandler) parent;
    }

    // Created before initialize, which clears it. Errors from initialize are dropped here.
    buffer = new ResponseContentBuffer(this, options);
    try {
      initialize();
    }
    catch (ResponseException ex) { /* ignored */ }
  }

  @Override
  public void setBuffered(boolean b) {
    // forget any buffered contents
    if (buffer != null) { buffer.release(); }
    super.setBuffered(b);
  }

  /**
   Returns whether to require a JSON content type (boolean).
   */
  public boolean isJsonContentType() {
    return jsonContentType;
  }

  /**
   Sets whether to require a JSON content type (boolean).
   */
  public void setJsonContentType(boolean b) {
    this.jsonContentType = b;
  }

  /**
   Handles and returns any extended properties.
   Unknown properties are passed to the base class.
   */
  @Override
  protected String handleProperty(PropertyRequest prop)
      throws ResponseException {
    // Gets return the value as a string. Sets return "". Unknown names go to the base class.
    if (prop.isNamed("CacheContent")) {
      if (prop.isGet()) {
        return "" + buffer.isCacheContent();
      }
      else {
        buffer.setCacheContent(prop.getBooleanValue());
      }
    }
    else if (prop.isNamed("RequireJSONContentType")) {
      if (prop.isGet()) {
        return "" + isJsonContentType();
      }
      else {
        setJsonContentType(prop.getBooleanValue());
      }
    }
    else if (prop.isNamed("ReturnRawString")) {
      // ReturnRawString is the inverse of the buffer's decodeStrings flag.
      if (prop.isGet()) {
        return "" + !buffer.isDecodeStrings();
      }
      else {
        buffer.setDecodeStrings(!prop.getBooleanValue());
      }
    }
    else if (prop.isNamed("AttachedFile")) {
      if (prop.isGet()) {
        return getAttachedFile();
      }
      else {
        setAttachedFile(prop.getValue());
      }
    }
    else if (prop.isNamed("IgnoreExtraChars")) {
      if (prop.isGet()) {
        return "" + buffer.isIgnoreExtraChars();
      }
      else {
        buffer.setIgnoreExtraChars(prop.getBooleanValue());
      }
    }
    else if (prop.isNamed("SupportStreamingInput")) {
      if (prop.isGet()) {
        return "" + streamingInput;
      }
      else {
        streamingInput = prop.getBooleanValue();
      }
    }
    else {
      return super.handleProperty(prop);
    }

    return "";
  }

  /**
   Resets this instance to its initial state.
   */
  public void initialize()
      throws ResponseException {
    setLength(-1L);
    // An empty error message turns off the error check in writeContent.
    errorMessage = "";
    setEncoding(defaultEncoding);
    super.setFormat(4);
    setContentType("text/xml");
    buffer.clear();
  }

  /**
   Writes a string of text to the buffer.
   */
  public void write(String text)
      throws ResponseException {
    // previous content is kept only when streaming input is supported
    writeContent(text, !streamingInput);
  }

  /**
   Writes the contents of the given file to the buffer.
   */
  public void writeFile(String filename)
      throws ResponseException {
    // output the file contents
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FileInputStream in = null;
    int nread = -1;
    try {
      in = new FileInputStream(filename);
      // Reads in 16384-byte chunks until read returns 0 or -1. The whole file is held in memory,
      // then replaces the buffered content.
      byte[] buf = new byte[16384];
      int offset = 0;
      while ((nread = in.read(buf, offset, buf.length)) > 0) {
        out.write(buf, 0, nread);
      }
    }
    catch (IOException ex) {
      // Any read failure becomes code 305. The stream is still closed in finally.
      throw new ResponseException(305, "Can't read file \"" + filename + "\".");
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ex) { /* ignore */ }
      }
    }
    // post the content of the file
    writeContent(out.toString(StandardCharsets.UTF_8), true);
  }


  /**
   Writes a string of XML text.
   */
  @Override
  public void writeXmlText(String text)
      throws ResponseException {
    writeWithType(1, text);
  }

  /**
   Writes a string of JSON text.
   */
  @Override
  public void writeJsonText(String text)
      throws ResponseException {
    writeWithType(2, text);
  }

  /**
   Writes a string of binary text.
   */
  @Override
  public void writeBinaryText(String text)
      throws ResponseException {
    writeWithType(5, text);
  }

  /**
   Returns true if the buffered response contains the given pattern text.
   */
  public boolean containsPattern(String pattern) {
    return buffer.contains(pattern);
  }

  /**
   Sets the text and its format, checks the content type if JSON is required,
   then writes the decoded body.
   */
  private void writeWithType(int format, String text) {
    // Text and format are stored before the check, so they remain set even if it throws.
    setText(text);
    setFormat(format);
    // check application content type
    if (isJsonContentType()) {
      // Case-sensitive substring test: "application/json; charset=utf-8" passes, and "text/xml"
      // throws.
      if (getContentType().indexOf("json") < 0) {
        String mesg =
            "Server returned unexpected content type \"" +
                getContentType() + "\".";
        throw new ResponseException(10232, mesg);
      }
    }
    // post the given text
    writeContent(
        TextCodec.decode(getBody()),
        true);
  }

  /**
   Handles writing new content, possibly clearing any previous content.
   Throws if the buffer then contains the configured error message.
   */
  private void writeContent(String text, boolean newRequest) {
    if (newRequest) {
      buffer.clear();
    }
    buffer.write(text);
    // When the buffer contains the configured message, the message is appended and the exception
    // carries the buffer's error text. The content stays buffered.
    if (errorMessage.length() > 0
        && buffer.contains(errorMessage
    )) {
      buffer.appendText(errorMessage);
      throw new ResponseException(
          0,
          buffer.getErrorText());
    }
  }

  /**
   Returns whether the buffer reports its content as complete.
   */
  public boolean isComplete() {
    return buffer.isComplete();
  }

  /**
   Sets the buffer option.
   */
  public void setOption(boolean streamContents) {
    buffer.setOption(streamContents);
  }

  /**
   Returns the headers held by the buffer.
   */
  public Vector getHeaders() {
    return buffer.getHeaders();
  }

  /**
   Returns the status text for the response.
   */
  public String getStatusText() {
    return buffer.getStatusText();
  }

  /**
   Returns the encoding of the response content.
   */
  public String getEncoding() {
    return buffer.getEncoding();
  }

  /**
   Returns the mime type of the response content.
   */
  public String getMimeType() {
    return buffer.getMimeType();
  }

  /**
   Passes the given text to the buffer.
   */
  public void appendText(String text)
      throws ResponseException {
    buffer.appendText(text);
  }

  public String getFileName() {
    return buffer.getFileName();
  }

  public String getErrorText() {
    return buffer.getErrorText();
  }

  /**
   Returns optional error message for error checking.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   Sets the optional error message for error checking.
   */
  public void setErrorMessage(String message) {
    errorMessage = message;
  }

  @Override
  public void reportError(int code, String message) {
    if (listener != null) {
      listener.onError(code, message);
    }
  }

  @Override
  public void reportEvent(
      String eventName, int level, String message, String format) {
    if (listener != null) {
      // The format argument is not forwarded.
      listener.onEvent(eventName, level, message);
    }
  }

  @Override
  public void reportWarning(int code, String message) {
    if (listener != null) {
      listener.onWarning(code, message);
    }
  }

  @Override
  public void reportStatus(int code, String value) {
    if (listener != null) {
      listener.onStatus(code, value);
    }
  }

  @Override
  public void reportValue(String name, String value) {
    // Values and elements are not passed on while an outputTarget is set.
    if (listener != null && outputTarget == null) {
      listener.onValue(name, value);
    }
  }

  @Override
  public void reportFlags(String name, boolean[] flags) {
    if (listener != null) {
      listener.onFlags(name, flags);
    }
  }

  @Override
  public void reportElement(String elementTag, String elementText,
                            String elementFormat, String name, String fieldOffset, boolean parsed) {
    if (listener != null && outputTarget == null) {
      listener.onElement(elementTag, elementText, elementFormat, name, fieldOffset, parsed);
    }
  }

  @Override
  public void reportCount(String resultType, int count,
                          String level) {
    if (listener != null) {
      listener.onCount(resultType, count, level);
    }
  }

  public void writeBytes(byte[] data) {
    if (listener != null) {
      listener.onBytes(data);
    }
  }

  public void writeLine(String line) {
    if (listener != null) {
      listener.onLine(line);
    }
  }

  public void writeHeader(String header) {
    if (listener != null) {
      listener.onHeader(header);
    }
  }

  public void writeFooter(String footer) {
    if (listener != null) {
      listener.onFooter(footer);
    }
  }

}
