package AlneLin;

/**
 * Adds or updates (by external id) the records given in the input record# as a job of the asyncUpsertList
 * operation; one row with the job's jobid, status, percentcompleted and estremainingduration.
 */
public class UpsertListAsyncRequest extends ListWriteRequest {
    protected String operationName() {
        return "asyncUpsertList";
    }
}
