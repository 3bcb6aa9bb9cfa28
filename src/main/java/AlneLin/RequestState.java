package AlneLin;

import java.util.Hashtable;
import java.util.Stack;

/**
 * The state of a service request: the stack of entities being written (EntityState) and the
 * schemas of its operations by operation name (EntitySchema).
 */
public class RequestState {
    public Stack stack = new Stack();
    public Hashtable schemas = new Hashtable();
}
