package AlneLin;

import java.util.Vector;

/**
 * Reads the customization records of the input customizationtype (entityCustomField,
 * transactionBodyCustomField, customRecordType, ...; inactive ones when includeinactives is true):
 * their ids from getCustomizationId, then the records from one getList. One row per record, named
 * as getList names them (record_internalid, scriptid, label, fieldtype, appliesto..., body...,
 * rectype_name; custom record types also recordname and customfieldlist_customfield_*).
 */
public class CustomFieldSearchRequest extends SoapReadRequest {
    public void execute(final RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        Vector<ItemFields> refs = run(new GetCustomizationBasicInformationRequest(), ctx.getInputs());
        if (refs.isEmpty()) {
            return;
        }
        ItemFields params = ctx.createItemFields();
        StringUtils.copyInto(ctx.getInputs(), params, false);
        String[] lists = { "basereftype", "type", "internalid", "scriptid" };
        for (int i = 0; i < lists.length; i++) {
            params.remove(lists[i]);
        }
        for (int i = 0; i < refs.size(); i++) {
            ItemFields ref = refs.elementAt(i);
            params.setValue("basereftype#", "CustomizationRef");
            params.setValue("type#", ctx.getInput("customizationtype"));
            params.setValue("internalid#", valueOf(ref, "customizationref_internalid"));
            params.setValue("scriptid#", valueOf(ref, "customizationref_scriptid"));
        }
        ctx.execute(new GetListOperation(), params, row -> {
            StringUtils.copyInto(row, ctx.getOutputItem(), false);
            ctx.pushOutput();
        });
    }

    /** The value, "" when absent (null would remove the name). */
    private static String valueOf(ItemFields row, String name) {
        String value = row.getValue(name);
        return value == null ? "" : value;
    }
}
