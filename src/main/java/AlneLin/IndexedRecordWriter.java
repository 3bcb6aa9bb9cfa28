/*
 * Declares the calls a record writer must accept. Each call is keyed by an integer id; one is also
 * keyed by name, and others carry counts, flags or raw bytes.
 */
package AlneLin;

public interface IndexedRecordWriter {
	void putValue(int id, String value);

	void putNamedValue( String key, int id, String value);

	void putIndexed( int id, String item);

	void putTagged( int id, String item );

	void putRange( int id, String startItem, int count, String item);

	void putRangeAlt( int id, String startItem, int count, String item );

	void putFlagged( int id, String item, int totalCount, String type, boolean[] flags);

	void putOptional( int id, String item );

	void putRequired( int id, String item );

	void putBlob( int id, String school, int count, String item, String family, byte[] value );
}
