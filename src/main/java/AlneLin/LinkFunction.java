/*
 * A template formatter that wraps an attribute value in an HTML anchor whose target is the first
 * argument. Both the value and the argument are HTML-escaped so neither can break the surrounding
 * markup, and getDescription returns the formatter's metadata block.
 */
package AlneLin;

public class LinkFunction extends AttributeFormatter implements TemplateFunction {
	public String getDescription() {
		return "<rsb:info title='[rss:attr | " + StringUtils.nameOf(this) + "(url)]' desc='Creates a link to the resource specified by the parameter.'>" + "<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />" + "<input name='url' desc='The location of the resource.' required='true' /> " + "<output desc='The text represented by the attribute value displayed as a hyperlink.' />" + "</rsb:info>";
	}

	@Override
	public String formatValue(String value, String[] args) throws SearchException {
		// Only args[0] is used, extra arguments are ignored, and a null or empty argument array is
		// an error.
		if (args == null || args.length < 1) {
			throw new SearchException(StringUtils.nameOf(this), "You must set one parameter.");
		}

		return "<a href=\"" + escapeHtml(args[0]) + "\">" + escapeHtml(value) + "</a>";
	}

	private static String escapeHtml(String s) {
		// String.valueOf turns a null value into the text null, so a null value gives an anchor
		// labelled null rather than an exception; for example a<b becomes a&lt;b.
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
