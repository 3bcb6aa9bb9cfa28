package AlneLin;

/**
 * Runs operations in child contexts and hands out the context's named items.
 */
public interface RequestExecutor {
    /**
     * Runs op in a child context whose inputs are a copy of params; every row the op pushes goes to
     * sink, and a null sink drops them.
     */
    void execute(RecordResultSink op, ItemFields params, ColumnMetadataSource sink) throws SearchException;

    LanguageService getDocument();
}
