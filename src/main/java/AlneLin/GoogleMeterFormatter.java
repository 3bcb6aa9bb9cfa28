/*
 * Builds one HTML image tag per argument value, each pointing at a Google Chart API gauge chart
 * URL whose needle shows that value. Optional parameters give the label, width and height, and
 * every URL part is URL-encoded.
 */
package AlneLin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleMeterFormatter implements TemplateFunction 
{
  public String getHelp()
  {
    return (
            "<rsb:info title='[rss:attr | googlemeter([label][, width][, height])]' desc='Returns a Google-o-meter chart pointing to the specified attr value.'>" + 
            "<ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' />" + 
            "<input name='label'  desc='Chart Label' default='' />" + 
            "<input name='width'  desc='The width of the chart.' default='400' />" + 
            "<input name='height' desc='The height of the chart.' default='600' />" + 
            "<output desc='Google-o-meter chart pointing to the specified attr value.'/>" + 
            "</rsb:info>"); 
  }

  public String googleMeter(String[] args, String[] params) throws SearchException
  {
    String result = "";
  
    // Defaults used when params gives no width or height.
    String width  = "225";
    String height = "125";
    
    // params is positional: label, then width, then height.
    if (params.length > 1)
      width = params[1];
  
    if (params.length > 2)
      height = params[2];
    
    for (int i = 0; i < args.length; i++)
    { 
      // The label defaults to the value plus a percent sign, so "72" gives "72%"; a params label
      // replaces it on every chart.
      String label = args[i] + "%";
    
      if (params.length > 0)
        label = params[0];
    
      result += "<img src=\'";
      result += "http://chart.apis.google.com/chart?chs=" + encodeParam(width) + "x" + encodeParam(height) + "&cht=gom&chd=t:" + encodeParam(args[i]) + "&chl=" + encodeParam(label);
      result += "'>"; 
    }
    
    return result;
  }

  private static String encodeParam(String value)
  {
    try
    {
      // String.valueOf turns null into "null", so encode is never handed null.
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is a charset every Java runtime must support, so this only turns the checked
      // exception into an unchecked one.
      throw new IllegalStateException(e);
    }
  }
}
