package AlneLin;

/**
 * Marks a writer of archives.
 */
public interface ArchiveWriter {
}
