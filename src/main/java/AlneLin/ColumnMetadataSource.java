package AlneLin;

/**
 * Receives the rows an operation pushes.
 */
public interface ColumnMetadataSource {
    void addRecord(ItemFields row) throws SearchException;
}
