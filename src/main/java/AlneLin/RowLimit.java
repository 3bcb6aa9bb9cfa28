package AlneLin;

/**
 * Rows to skip and rows to return; 0 means no limit.
 */
public class RowLimit {
    public int count;
    public int offset;

    public RowLimit(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }
}
