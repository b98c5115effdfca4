/*
 * Immutable description of one table field: its name, whether it accepts null, its type both as a
 * RecordsetFieldType and as a type-name string, and its default value, all set once by the
 * constructor.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;

/**
 * Description of one table field.
 */
public class SdbFieldMetadata {

    private final boolean nullable;
    private final String name;
    private final RecordsetFieldType fieldType;
    private final String typeName;
    private final RecordsetDefaultValue defaultValue;

    public SdbFieldMetadata(boolean nullable, String name, RecordsetFieldType fieldType, String typeName, RecordsetDefaultValue defaultValue) {
        this.nullable = nullable;
        this.name = name;
        this.fieldType = fieldType;
        this.typeName = typeName;
        this.defaultValue = defaultValue;
    }
}
