/*
 * Mutable holder of items, attributes and headers; the constructor leaves both collections empty,
 * prefix and suffix as empty strings, and the error message null.
 */
package AlneLin;

import java.util.Hashtable;
import java.util.Vector;

class RequestContext {
	public Vector items;
	public Hashtable attributes;
	public Hashtable headers;
	public String errorMessage;
	public String prefix;
	public String suffix;

	public RequestContext() {
		this.items = new Vector();
		this.attributes = new Hashtable();
		this.headers = new Hashtable();
		this.errorMessage = null;
		this.prefix = "";
		this.suffix = "";
	}
}
