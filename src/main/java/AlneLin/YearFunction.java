/*
 * Template function that takes exactly one argument and returns what a shared static
 * DatePartFormatter produces for it. getInfo returns its XML description, with one required input
 * and an int output.
 */
package AlneLin;

public class YearFunction extends FunctionBase
    implements TemplateFunction {
  private static final DatePartFormatter dateHelper = new DatePartFormatter();

  public String getInfo() {
    return "<rsb:info title='YEAR(date)' " +
        "desc='Returns the integer that specifies the year of the specified date.'>" +
        "<ns prefix=SqlDate " +
        "        name=http://www.vendor.example/formatters/string />" +
        "<input name='date' desc='The datetime string.' req=true/>" +
        "<output desc='The integer that specifies the year of the specified date.' xs:type='int'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args)
      throws SearchException {
    // Any argument count other than one, including none, throws before the formatter runs.
    if (args.length != 1)
      throw FunctionErrors.create("YEAR", "You must set one parameter.");

    return dateHelper.format(args[0], new String[0]);
  }
}
