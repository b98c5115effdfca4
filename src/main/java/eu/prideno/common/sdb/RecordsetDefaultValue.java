package eu.prideno.common.sdb;

/**
 * Default value a database gives a field when a row is written without it.
 */
public enum RecordsetDefaultValue {
    DEFAULT_VALUE_CURRENT_DATETIME(RecordsetFieldType.DateTimeField),
    DEFAULT_VALUE_NEW_GUID(RecordsetFieldType.GuidField);

    private final RecordsetFieldType fieldType;

    /**
     * Each default is tied to the field type it fills, e.g. the current time fills a
     * DateTimeField.
     */
    RecordsetDefaultValue(RecordsetFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public RecordsetFieldType getFieldType() {
        return fieldType;
    }
}
