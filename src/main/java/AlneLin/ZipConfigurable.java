package AlneLin;

/**
 * Settings that want to know the Zip writer they were handed to.
 */
public interface ZipConfigurable {
    void setWriter(ZipWriter writer);
}
