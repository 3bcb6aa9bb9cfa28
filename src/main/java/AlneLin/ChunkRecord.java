/*
 * Holds a record's id, flags and three optional byte sections, and writes them out in a fixed
 * order, each section preceded by its length.
 */
package AlneLin;

class ChunkRecord {
	public int id;
	public byte[] header;
	public int flags;
	public byte[] body;
	public byte[] footer;

	public ChunkRecord() {
		this.id = 0;
		this.flags = 0;
	}

	public byte[] toBytes() {
		ByteWriter w = new ByteWriter();

		w.writeInt(this.id);
		// A null section is written as length 0 with no bytes, so null and empty arrays serialize
		// identically.
		int len = (this.header == null) ? 0 : this.header.length;
		w.writeInt(len);
		if (len > 0) {
			w.writeBytes(this.header);
		}

		w.writeInt(this.flags);
		len = (this.body == null) ? 0 : this.body.length;
		w.writeInt(len);
		if (len > 0) {
			w.writeBytes(this.body);
		}

		len = (this.footer == null) ? 0 : this.footer.length;
		w.writeInt(len);
		if (len > 0) {
			w.writeBytes(this.footer);
		}

		return w.toByteArray();
	}
}
