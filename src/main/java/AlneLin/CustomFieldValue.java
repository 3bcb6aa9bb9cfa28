package AlneLin;

/**
 * One custom field collected while building a record: its name, reference and value parts.
 */
public class CustomFieldValue {
    public String fieldName = "";
    public String refInternalId = "";
    public String refType = "";
    public String nameValue = "";
    public String typeId = "";
    public String externalId = "";
    public String internalId = "";
}
