package AlneLin;

/**
 * Deletes the records whose baseRef elements are given in the input record# as a job of the asyncDeleteList
 * operation; one row with the job's jobid, status, percentcompleted and estremainingduration.
 */
public class DeleteListAsyncRequest extends ListWriteRequest {
    protected String operationName() {
        return "asyncDeleteList";
    }
}
