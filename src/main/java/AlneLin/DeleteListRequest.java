package AlneLin;

/**
 * Deletes the records whose baseRef elements are given in the input record# through the deleteList operation; one
 * row per write response.
 */
public class DeleteListRequest extends ListWriteRequest {
    protected String operationName() {
        return "deleteList";
    }
}
