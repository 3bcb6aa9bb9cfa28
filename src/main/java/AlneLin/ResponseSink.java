package AlneLin;

/**
 Response data sink interface.
 */
public interface ResponseSink
{
	/**
	 * Same callbacks as ResponseListener, except reportBytes and reportText. All must be
	 * implemented.
	 */
	public void reportStatus( int level, String msg );

  public void reportCount( String type ,int count ,String level);

  public void reportInfo( int sev, String msg );

  public void reportProgress( int percent);

  public void reportError( int sev, String msg );

  public void reportValue( String name, String val );

  public void reportFlags( String type, boolean[] flags );

  public void reportElement( String tag, String text, String parent, String val, String name, boolean setChild );

  public void reportWarningCode( int type );

  public void reportCountDetail( String type, int count ,String level);

  /**
   * Positions are int, and the content length is long.
   */
  public void reportChunk( int type, long contentLength, int index, byte[] data );

  public void reportDone( int count );

}
