/*
 * Holds one column's metadata as plain public fields that callers set directly, then duplicates it
 * with copyTo. The booleans start false through Java defaults, so a fresh descriptor holds no null
 * field.
 */
package AlneLin;

/**
 * One column of a table as the column listing (SearchTableMetadataLoader) builds it before it
 * writes the column row. Text fields are "" until set.
 */
public class ColumnDescriptor {
    public String name = "";
    public String internalName = "";
    public String internalType = "";
    public String criteriaType = "";
    public String selectType = "";
    public String criteriaColumnName = "";
    public String systemDataType = "";
    public String searchColumn = "";
    public String columnSize = "";
    public String values = "";
    public String maxOccurs = "";
    public String internalId = "";
    public String scriptId = "";
    /**
     * Each flag is false unless set, so an unset column counts as visible, non-key, non-nullable
     * and writable.
     */
    public boolean isKey;
    public boolean isHidden;
    public boolean isNullable;
    public boolean isReadOnly;
    public boolean isCustom;

    /** Copies every field onto target. */
    public void copyTo(ColumnDescriptor target) {
        // All eighteen fields are assigned, so target keeps none of its own values. A field added
        // to the class is only copied if it is also added here. Sharing the strings is harmless
        // because Java strings cannot change.
        target.name = name;
        target.internalName = internalName;
        target.internalType = internalType;
        target.criteriaType = criteriaType;
        target.selectType = selectType;
        target.criteriaColumnName = criteriaColumnName;
        target.systemDataType = systemDataType;
        target.searchColumn = searchColumn;
        target.columnSize = columnSize;
        target.values = values;
        target.maxOccurs = maxOccurs;
        target.internalId = internalId;
        target.scriptId = scriptId;
        target.isKey = isKey;
        target.isHidden = isHidden;
        target.isNullable = isNullable;
        target.isReadOnly = isReadOnly;
        target.isCustom = isCustom;
    }
}
