package AlneLin;

/**
 * Something that holds an item of attributes.
 */
public interface RecordItem {
    ItemFields getRecord();
}
