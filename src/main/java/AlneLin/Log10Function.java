package AlneLin;

/**
 * Implements the LOG10 script function.
 */

public class Log10Function extends FunctionBase implements TemplateFunction
{
    public String getDescription()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<rsb:info title='LOG10 ( float_expression )' desc='Returns the base-10 logarithm of the specified float expression.'>");
        sb.append("<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The expression of type float.' required='true' /><output desc='The base-10 logarithm of the specified float expression.' xs:type='double'/>");
        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    /**
     * The following method evaluates the logarithm using the Math library
     * @param args The arguments for the function; in this case, the first argument is the float for which to determine the logarithmic result.
     **/
    public String evaluate(String[] args) throws SearchException
    {
        // Determine the number of required arguments.
        if (args.length < 1)
        {
            // Only args[0] is used; any further arguments are ignored.
            throw FunctionErrors.create("LOG10", "You must set one parameter.", new Object[0]);
        }

        // Define the output number using an array
        double[] number = new double[1];

        // Report the argument when it is not a number.
        if (!NumericArguments.tryParse(args[0], number))
        {
            // Whether evaluation continues after an invalid argument depends on reportInvalid.
            NumericArguments.reportInvalid("LOG10", args[0]);
        }
        // The result is the logarithmic operation result.
        // The result is Java's double text: 1000 gives "3.0", 0 gives "-Infinity" and a negative
        // gives "NaN".
        return "" + Math.log10(number[0]);
    }
}
