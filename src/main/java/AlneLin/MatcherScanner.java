package AlneLin;

import java.util.regex.Matcher;

/**
 * This class performs find/replace operations with a
 * matcher over a given input string.
 */
class MatcherScanner
{
	private Matcher matcher = null;
	private int start = 0;
	private int end = 0;
	private int previousEnd = 0;
	private boolean found = false;
	private String input = "";

	/**
	 * Creates a scanner and performs the first find.
	 *
	 * @param input the string the matcher works on
	 * @param matcher java.util.regex.Matcher instance
	 */
	public MatcherScanner(String input, Matcher matcher)
	{
		this.input = input;
		this.matcher = matcher;
		// The constructor already performs the first find, so isFound reports whether the input
		// has any match.
		reset();
	}

	/**
	 * The following method returns whether the first find after
	 * the last reset found a match.
	 *
	 * @return boolean Whether a match was found
	 **/
	public boolean isFound()
	{
		return found;
	}

	/**
	 * The following method performs the find syntax on
	 * the inner matcher.
	 *
	 * @return boolean Passes through the return value of
	 * the inner matcher
	 **/
	public boolean find()
	{
		// Declare a local variable to hold the result of the find operation
		boolean findValue = false;

		if (matcher != null)
		{
			findValue = matcher.find();

			if (findValue)
			{
				// Positions change only on a successful find. After the last match, end still
				// marks where that match ended, which remainder relies on.
				previousEnd = end;
				start = matcher.start();
				end = matcher.end();
			}
		}

		return findValue;
	}

	/**
	 * The following method determines if the given group is null or empty
	 *
	 * @return boolean Whether the current group is empty or not
	 **/
	public boolean isGroupEmpty(int groupIndex)
	{
		String groupValue = group(groupIndex);
		return groupValue == null || groupValue.length() == 0;
	}

	/**
	 * The following method wraps java.util.regex.Matcher.group.
	 *
	 * @return String The result of Matcher.group(idx)
	 **/
	public String group(int idx)
	{
		// Matcher.group needs a current match and throws IllegalStateException otherwise.
		return matcher.group(idx);
	}

	/**
	 * Resets the matcher and positions, then performs the first find.
	 **/
	public void reset()
	{
		if (matcher != null)
		{
			matcher.reset();
		}

		// Reset the start, end, and previous end values.
		start = 0;
		end = 0;
		previousEnd = 0;
		// found reflects only this first find; later calls to find do not change it.
		found = find();
	}

	/**
	 * This method performs the appendReplacement method on
	 * the internal instance.
	 *
	 * @param sb java.lang.StringBuffer instance to be updated
	 * @param replacement String instance for replacement in
	 * the StringBuffer
	 */
	public void appendReplacement(StringBuffer sb, String replacement)
	{
		matcher.appendReplacement(sb, replacement);
	}

	/**
	 * This method returns the input after the end of the last match.
	 *
	 * @return String instance that can be used to update a
	 * java.lang.StringBuffer
	 */
	public String remainder()
	{
		return input.substring(end);
	}

	/**
	 * The following method replaces all matches of the current
	 * regex with the given replacement string.
	 *
	 * @param sb java.lang.StringBuffer instance to be updated
	 * @param replace String value that will replace all text
	 * matching the appropriate regular expression
	 */
	public void replaceAllInto(StringBuffer sb, String replace)
	{
		// Reset the flag and positions.
		reset();

		// The first match comes from the find inside reset; without one the input is appended whole.
		if (found) {
			do{
				appendReplacement(sb, replace);
			} while (find());
		}

		// Appends the text after the last match. Input "a1b2c" with pattern \d and replacement "#"
		// gives "a#b#c".
		sb.append( remainder());

		// Reset the state of the object.
		reset();
	}

	/**
	 * This method performs the find/replace operation on
	 * the current instance's string.
	 *
	 * @param replace String value that will replace all text
	 * matching the appropriate regular expression
	 * @return String instance with all matching results replaced
	 */
	public String replaceAll(String replace)
	{
		StringBuffer sb = new StringBuffer();
		replaceAllInto(sb, replace);
		return sb.toString();
	}
}
