package AlneLin;

/**
 * Adds the records given in the input record# as a job of the asyncAddList operation; one row with the job's jobid,
 * status, percentcompleted and estremainingduration.
 */
public class AddListAsyncRequest extends ListWriteRequest {
    protected String operationName() {
        return "asyncAddList";
    }
}
