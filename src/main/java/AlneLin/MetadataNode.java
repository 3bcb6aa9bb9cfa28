package AlneLin;

/**
 * A schema node (a type or one of its fields) of the catalog, and in record building also a node of
 * the value tree. Its strings are never null.
 */
public class MetadataNode {
    public String name = "";
    /** The prefix of the declaring schema's target namespace; for value nodes the element prefix. */
    public String prefix = "";
    public String namespaceUri = "";
    /** The type= attribute, split at ":". */
    public String typePrefix = "";
    public String typeName = "";
    /** The type to link as baseType: extension@base for types, the type of a field; empty for xsd types. */
    public String baseTypePrefix = "";
    public String baseTypeName = "";
    public String minOccurs = "";
    public String maxOccurs = "";
    public String value = "";
    public boolean aggregate;
    public MetadataNode baseType;

    /**
     * Applies this definition to a new value node: its prefix, namespace and type, and for a
     * composite base type a new composite base on target built the same way. This node's own
     * baseType is left as it is.
     */
    public void setBaseType(MetadataNode target) {
        target.prefix = prefix;
        target.namespaceUri = namespaceUri;
        target.typePrefix = typePrefix;
        target.typeName = typeName;
        if (baseType instanceof MetadataComposite && target.baseType == null) {
            target.baseType = new MetadataComposite();
            baseType.setBaseType(target.baseType);
        }
    }
}
