/*
 * Declares callbacks for reporting status, errors, counts, progress, values, flags, elements,
 * warning codes, chunks and completion to a receiver.
 */
package AlneLin;

/**
 Response data sink interface.
 */
public interface ResponseSink
{
	public void reportStatus( int code, String value );

  public void reportCount( String resultType ,int count ,String level);

  public void reportInfo( int sev, String msg );

  public void reportProgress( int percent);

  public void reportError( int code, String message );

  public void reportValue( String name, String value );

  public void reportFlags( String name, boolean[] flags );

  public void reportElement( String tag, String text, String format, String name, String fieldOffset, boolean parsed );

  public void reportWarningCode( int type );

  public void reportCountDetail( String type, int count ,String level);

  /**
   * The parameter names here differ from ResponseListener's version of this call, so
   * implementations should go by position.
   */
  public void reportChunk( int type, long contentLength, int index, byte[] data );

  public void reportDone( int count );

}
