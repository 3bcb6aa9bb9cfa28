package AlneLin;

/**
 * Adds the records given in the input record# through the addList operation; one row per write response.
 */
public class AddListRequest extends ListWriteRequest {
    protected String operationName() {
        return "addList";
    }
}
