package AlneLin;

/**
 * Settings handed to an archive writer when it is built.
 */
public interface OutputConfig {
}
