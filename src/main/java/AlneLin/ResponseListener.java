/*
 * Declares callbacks through which response processing reports status and error codes, counts,
 * info, progress, named values and flags, parsed elements, raw content, warnings, chunks and a
 * final done status. Its methods have the same signatures as ResponseSink's, plus reportBytes and
 * reportText.
 */
package AlneLin;

/**
 Response listener interface.
 */
public interface ResponseListener {

  public void reportStatus(int code, String value);

  public void reportCount(String resultType, int count, String level);

  public void reportInfo(int severity, String message);

  public void reportProgress(int percent);

  public void reportError(int code, String message);

  public void reportValue(String name, String value);

  public void reportFlags(String name, boolean[] flags);

  public void reportElement(String tag, String text,
                            String format, String name, String fieldOffset, boolean parsed);

  public void reportBytes(byte[] contentBytes, String contentType, String contentName,
                          String rowCount, boolean[] isFormData);

  public void reportText(String text);

  public void reportWarningCode(int offset);

  /**
   * Takes the same parameters, in the same order, as reportCount.
   */
  public void reportCountDetail(String type, int count, String level);

  public void reportChunk(int offsetStart, long bytesRead, int offsetEnd, byte[] bytes);

  public void reportDone(int status);

}
