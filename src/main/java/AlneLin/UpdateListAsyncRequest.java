package AlneLin;

/**
 * Updates the records given in the input record# as a job of the asyncUpdateList operation; one row with the job's
 * jobid, status, percentcompleted and estremainingduration.
 */
public class UpdateListAsyncRequest extends ListWriteRequest {
    protected String operationName() {
        return "asyncUpdateList";
    }
}
