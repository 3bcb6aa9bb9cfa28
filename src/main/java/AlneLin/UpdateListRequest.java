package AlneLin;

/**
 * Updates the records given in the input record# through the updateList operation; one row per write response.
 */
public class UpdateListRequest extends ListWriteRequest {
    protected String operationName() {
        return "updateList";
    }
}
