package AlneLin;

/**
 * An operation: runs in a request context, reads its inputs and pushes its rows there.
 */
public interface RecordResultSink {
    void execute(RequestContext2 ctx) throws SearchException;
}
