package AlneLin;

/**
 * Sets one value of rsb:setm into an item of a ResultWriter. The value is stored as written.
 */
public class SetCodeExecutor {
    private final String item;
    private final String name;
    private final String value;
    private final String ns;
    private final XmlNode node;

    public SetCodeExecutor(String item, String name, String value, String ns, XmlNode node) {
        this.item = item;
        this.name = name;
        this.value = value;
        this.ns = ns;
        this.node = node;
    }

    /**
     * The item is the given one; without it, the part of the name before the first "." (the
     * attribute being the rest), else the default item "". With a namespace the attribute is
     * ns:name.
     */
    public static void run(SetCodeExecutor executor, ResultWriter target) throws SearchException {
        String item = executor.item;
        String attr = executor.name;
        if (StringUtils.isEmpty(item)) {
            int dot = attr.indexOf('.');
            item = dot < 0 ? "" : attr.substring(0, dot);
            attr = attr.substring(dot + 1);
        }
        if (attr.length() == 0) {
            String at = executor.node != null ? executor.node.location : target.getLocation();
            throw new SearchException("rsb:setm", "No attribute name in \"" + executor.name + "\""
                + (at != null ? " at " + at : "") + ".");
        }
        if (!StringUtils.isEmpty(executor.ns)) {
            attr = executor.ns + ":" + attr;
        }
        target.setValue(item, attr, executor.value);
    }
}
