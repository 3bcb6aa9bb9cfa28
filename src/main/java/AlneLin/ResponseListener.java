package AlneLin;

/**
 Response listener interface.
 */
public interface ResponseListener {

  /**
   * Every callback must be implemented. No call order is enforced by this interface.
   */
  public void reportStatus(int level, String indent);

  public void reportCount(String contentType, int itemCount, String indent);

  public void reportInfo(int severity, String message);

  public void reportProgress(int percent);

  public void reportError(int severity, String message);

  public void reportValue(String valueText, String indent);

  public void reportFlags(String versionCode, boolean[] msb);

  public void reportElement(String parentType, String elementName,
                            String elementValue, String inputStream, String commandType, boolean extraData);

  public void reportBytes(byte[] contentBytes, String contentType, String contentName,
                          String rowCount, boolean[] isFormData);

  public void reportText(String text);

  public void reportWarningCode(int offset);

  public void reportCountDetail(String contentType, int itemCount, String offset);

  /**
   * Offsets are int, but the byte count is long.
   */
  public void reportChunk(int offsetStart, long bytesRead, int offsetEnd, byte[] bytes);

  public void reportDone(int status);

}
