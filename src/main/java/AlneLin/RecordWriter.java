/*
 * Declares the output calls a record writer exposes: raw bytes, tagged, named and indexed fields,
 * text, key-value pairs, flag arrays, whole records and blocks, and an end marker taking a key.
 */
package AlneLin;

public interface RecordWriter
{
    void writeBytes( byte[] data );
    void writeField( int tag, String fieldTxt );
    void writeNamedField( String name, int id, String value );
    void writeIndexed( int id, String value );
    void writeText( String text );
    void writeOffset( int id, String value );
    void writePair( String key, String value );
    void writeName( String name );
    void writeFlags( String key, boolean[] value );
    void writeRecord( String id, String offset, String length, String data, String status, boolean compressed );
    void writeBlock( byte[] buffer, String key, String id, String offset, boolean[] flags );
    void writeValue( String value );
    void writeEnd( String key );
    void writeIndexedNamed( String key, int id, String value );
}
