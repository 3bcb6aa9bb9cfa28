/*
 * Formats one numeric attribute value as a US-style percentage with a configurable number of
 * decimal places.
 */
package AlneLin;

import java.text.NumberFormat;
import java.util.Locale;

public class PercentFormatter  extends AttributeFormatter implements TemplateFunction {
    public String getDescription() {
        return "<rsb:info title='[rss:attr | percentage([count])]' desc='Returns the numeric value formatted as a percentage.'>" +
        		"<ns prefix=String         name=http://www.scripting.example/formatters/string />" +
        		"<input name='count' desc='Indicates how many places to the right of the decimal are displayed.' default='2'/>" +
        		"<output desc='The original value formated as a percentage.'/>" +
        		"</rsb:info>";
    }

    @Override
    public String formatValue(String v, String[] args) throws SearchException {
        int scale = 2;
        if(args != null && args.length > 0) {
            // The count argument is parsed with 2 as the fallback value.
            scale = StringUtils.toInt(args[0], 2);
        }

        final double value = StringUtils.toDouble(v, 0.0);
        final NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);

        // The percent format multiplies by 100, so 0.1234 with count 2 gives 12.34%; a negative
        // count keeps the format's default digits.
        if(scale >= 0) {
            nf.setMaximumFractionDigits(scale);
            nf.setMinimumFractionDigits(scale);
        }
        return nf.format(value);
    }
}
