package AlneLin;

import java.util.Vector;

/**
 * Receives a vector of items.
 * */
interface VectorConsumer
{
	/**
	 * Accepts the given items.
	 *
	 * @param items Vector of items
	 **/
	public void accept(Vector items);
}
