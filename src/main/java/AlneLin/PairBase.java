package AlneLin;

/**
 * The base of key/value pair beans.
 */
public abstract class PairBase {
}
