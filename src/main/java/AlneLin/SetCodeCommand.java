/*
 * Parses a set-code node whose text holds one name=value assignment per line and runs each through
 * SetCodeExecutor against a ResultWriter. The constructor keeps the node text and the optional
 * item and ns attributes; write clears the target, sets its location from the node and calls
 * runSetCodes.
 */
package AlneLin;

import java.util.Enumeration;

/**
 * SetCode executor
 * 
 */
public class SetCodeCommand implements NodeHandler
{
    @Override
    public void write(ResultWriter target) throws SearchException
    {
      target.clear();
      target.setLocation(node.location);
      runSetCodes(this, target);
    }
    
    public static void runSetCodes(SetCodeCommand command, ResultWriter target) throws SearchException
    {
      String delim = "\r\n";
      String[] lines = StringUtils.split(command.code, delim);
      if (lines != null)
      {
        for (int ix = 0 ; ix < lines.length ; ix++)
        {
          String line = lines[ix];
          // Blank and whitespace-only lines are skipped.
          if (StringUtils.isEmpty(line) || line.trim().length() == 0)
            continue;
          int equalIndex = line.indexOf("=");
          // A line with no "=" or one starting with "=" is rejected; only the first "=" splits, so
          // the value may contain more.
          if (equalIndex <= 0)
            throw new ParseException("rsb:setm", "Invalid set code: \"" + line + "\".", command.node);
          String name = line.substring(0, equalIndex).trim();
          String value = line.substring(equalIndex + 1).trim();
          // A triple-quoted value spans lines until one ends with the closing quotes; for example
          // the lines a = '''x and y''' give "x\r\ny". The index moves past consumed lines so they
          // are not parsed again, and an unclosed value takes every remaining line.
          if (value.startsWith("'''"))
          {
            value = value.substring(3);
            while (!value.endsWith("'''") && ix < lines.length - 1)
              value = value + delim + lines[++ix];
            if (value.endsWith("'''"))
              value = value.substring(0, value.length() - 3);
          }
          else if (value.startsWith("\""))
          {
            // A double-quoted value stays on one line; the closing quote is removed only if
            // present.
            value = value.substring(1);
            if (value.endsWith("\""))
              value = value.substring(0, value.length() - 1);
          }
          
          try
          {
            // An executor failure is reported again with the offending line.
            SetCodeExecutor.run(new SetCodeExecutor(command.item, name, value, command.namespace, null), target);
          }
          catch (SearchException ex)
          {
            throw new ParseException("rsb:setm", "Failed to execute set code: \"" + line + "\". Error: " + StringUtils.getMessage(ex), command.node);
          }
        }
      }
    }
    
    private String item, code, namespace;
    private XmlNode node;
    
    public SetCodeCommand(XmlNode node) throws ParseException
    {
      this.node = node;
      String item = null;
      String code = this.node.getText();
      String namespace = null;
      // Only item and ns are accepted, and either may be absent and stay null; any other attribute
      // rejects the node during construction.
      for (Enumeration attrs = this.node.attributes.elements() ; attrs.hasMoreElements() ; )
      {
        XmlAttribute attr = (XmlAttribute)attrs.nextElement();
        String attrName = attr.getName();
        String attrValue = attr.getValue();
        
        if (attrName.equals("item"))
          item = attrValue;
        else if (attrName.equals("ns"))
          namespace = attrValue;
        else
          throw new ParseException("rsb:setm", "Unknown attribute \"" + attrName + "\".", this.node);
      }
      setFields(item, code, namespace);
    }
    
    private void setFields(String item, String code, String namespace) throws ParseException
    {
      this.item = item;
      this.code = code;
      this.namespace = namespace;
    }
   
}
