package AlneLin;

/**
 * <p>This class implements the REPLICATE function.
 *
 */
public class ReplicateFunction extends FunctionBase
    implements TemplateFunction {

  /**
   * <p>Returns the description of this function in XML format.
   *
   * @return The description of this function in XML format.
   */
  public String getInfo() {
    return "<rsb:info title='REPLICATE ( string_expression ,integer_expression ) ' desc='Repeats the string value the specified number of times.'>" +
           "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
           "<input name='string_expression' desc='The string to replicate.' req='true' />" +
           "<input name='integer_expression' desc='The repeat count.' req='true' />" +
           "<output desc='The replicated string.'/></rsb:info>";
  }


  /**
   * <p>Executes the function and returns the result.
   *
   * @return The result of the function.
   */
  @Override
  public String evaluate(String[] args) throws SearchException {
    // Exactly two arguments are required.
    if(args.length != 2) {
      throw FunctionErrors.create(StringUtils.nameOf(this), "You must set two parameters.");
    }

    // A null string returns "" before the count is parsed, so a bad count is not reported then.
    if(args[0] == null) return "";

    int count = 0;
    try {
      count = Integer.parseInt(args[1]);
    } catch(Exception e) {
      throw FunctionErrors.create("replicate", "You must provide a positive number for the repeat count.");
    }

    // A count of zero or less returns null, unlike the "" for a null string.
    if(count < 1) return null;

    StringBuffer builder = new StringBuffer();
    String sub = args[0];
    // For example, ("ab", 3) gives "ababab".
    while(count > 0) {
      builder.append(sub);
      count--;
    }
    return builder.toString();
  }
}
