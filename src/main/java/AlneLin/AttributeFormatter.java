/*
 * Base for formatters that accept exactly one attribute value: format checks the value array,
 * delegates to the subclass's formatValue, and reports every failure as a SearchException named
 * after the formatter.
 */
package AlneLin;

public abstract class AttributeFormatter {

    public AttributeFormatter() {
    }

    public abstract String formatValue(String value, String[] arguments) throws SearchException;

    public String format(String[] values, String[] arguments) throws SearchException {
        try {
            if (values.length > 1) {
                throw new SearchException(StringUtils.nameOf(this), "This formatter accepts only single valued attributes.");
            } else if (values.length < 1 || values[0] == null) {
                throw new SearchException(StringUtils.nameOf(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
            }
            return formatValue(values[0], arguments);
        } catch (final Exception e) {
            throw new SearchException(StringUtils.nameOf(this), StringUtils.getMessage(e));
        }
    }

}
