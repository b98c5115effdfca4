/*
 * An immutable column descriptor: index, name and type are set once in the constructor and are
 * only read afterwards through the getters.
 */
package eu.prideno.common.sdb;

/**
 * Field (column) of a recordset: position, name and type.
 */
public class RecordsetField {

    private final int index;
    private final String name;
    private final RecordsetFieldType fieldType;

    public RecordsetField(int index, String name, RecordsetFieldType fieldType) {
        this.index = index;
        this.name = name;
        this.fieldType = fieldType;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public RecordsetFieldType getFieldType() {
        return fieldType;
    }
}
