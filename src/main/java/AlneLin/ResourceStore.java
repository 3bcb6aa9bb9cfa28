package AlneLin;

/**
 * The store of resources that type finders are given.
 */
public interface ResourceStore {
}
