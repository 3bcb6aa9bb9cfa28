/*
 * Renders items as HTML. formatHeader and formatFooter open and close one document body, and
 * formatItem emits each item as its own two-column table between them.
 */
package AlneLin;

import java.util.Arrays;

class HtmlFormatter implements ItemFormatter {

    public HtmlFormatter() {
    }

    public String formatFooter() throws SearchException {
        return "</body></html>";
    }

    /**
     * The fields and view types are ignored, so the header is always the same.
     */
    public String formatHeader(ItemFields fields, String[] viewTypes) throws SearchException {
        return "<html><body>";
    }

    /**
     * Outputs fields in sorted name order, one row each, showing the first value. Names and values
     * are HTML-escaped.
     */
    public String formatItem(ItemFields fields) throws SearchException {
        // An item with no fields still yields an empty table element.
        String value = "<table>";
        String[] names = fields.getNames();
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            String val = fields.getValue(names[i] + "#1");
            value += "<tr><td>" + StringUtils.escapeXml(names[i]) + "</td><td>" + StringUtils.escapeXml(val) + "</td></tr>";
        }

        value += "</table>";
        return value;
    }

    public String getDescription() {
        return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
    }
}
