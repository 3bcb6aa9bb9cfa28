/*
 * Formatter that replaces a numeric attribute value with its square root; getDescription supplies
 * the metadata naming its namespace and output.
 */
package AlneLin;

public class SqrtFunction extends AttributeFormatter implements TemplateFunction 
{
  public String getDescription()
  {
    StringBuilder desc = new StringBuilder();
    desc.append("<rsb:info title='[rss:attr | ").append(StringUtils.nameOf(this)).append("()]'");
    desc.append(" desc='Returns the square root of the numeric attribute value.'>");
    desc.append("<ns prefix=Math             name=http://www.rssbus.com/formatters/math />");
    desc.append("<output desc='The square root of the attribute value.'/>");
    desc.append("</rsb:info>");
    return desc.toString();
  }
	  
  @Override
  public String formatValue(String val, String[] args)
    throws SearchException
  {
    // Extra arguments are ignored; for example "16" formats as 4, and a negative input yields NaN
    // from Math.sqrt before formatting.
    return StringUtils.formatNumber(Math.sqrt(StringUtils.toDouble(val, 0)));
  } 
}
