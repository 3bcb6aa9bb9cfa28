package AlneLin;

/**
 * Lists the customizations of the input customizationtype (entityCustomField, customRecordType,
 * ...), the inactive ones too when includeinactives is true: one row per customization with
 * customizationref_internalid, customizationref_scriptid, customizationref_type and name.
 */
public class GetCustomizationBasicInformationRequest extends SoapReadRequest {
    public void execute(RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        String body = "    <platformMsgs:getCustomizationId><platformMsgs:customizationType getCustomizationType=\""
            + required("customizationtype") + "\"/><platformMsgs:includeInactives>"
            + StringUtils.toBoolean(ctx.getInput("includeinactives"), false) + "</platformMsgs:includeInactives></platformMsgs:getCustomizationId>";
        pushRows(ctx, call("getCustomizationId", body),
            responsePath("getCustomizationId") + "getcustomizationidresult/customizationreflist/customizationref");
    }
}
