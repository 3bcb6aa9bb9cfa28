package AlneLin;

/**
 * Adds or updates (by external id) the records given in the input record# through the upsertList operation; one row
 * per write response.
 */
public class UpsertListRequest extends ListWriteRequest {
    protected String operationName() {
        return "upsertList";
    }
}
