package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.Currency;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Represents one row of data.
 * <br>Contain data, recordset structure and metadata.
 */
public interface Record {

    //<editor-fold desc="Methods required for implementations">
    /**
     * Number of meaningful field in record.
     * @return number of field
     */
    int getFieldCount();

    /**
     * Get recordset field information
     * @param index index of field
     * @return field information
     */
    RecordsetField getField(int index);

    /**
     * Get index of field for field name
     * @param name field name
     * @return index of field or -1 if field not found
     */
    int getFieldIndex(String name);

    /**
     * Get string value from cell in given field and row index.
     * @param fieldIndex index within row.
     * @return cell data
     */
    String getValue(int fieldIndex);

    /**
     * There are data and all required information in record.
     */
    boolean exists();

    /**
     * Return cursor row index
     * @return row index
     */
    int getRowIndex();
    //</editor-fold>

    /**
     * Return optional metadata related to recordset structure
     * @return metadata
     */
    default String getMeta() {
        return null;
    }

    /**
     * Get string value from cell in given field name and row index.
     * @param fname field name
     * @return cell data
     */
    default String getValue(String fname) {
        // A null name gives null rather than an error.
        if (fname == null)
            return null;
        // Reading past the last row throws DataError instead of returning empty.
        if (!exists())
            throw new DataError("End of file read");
        int fieldIndex = getFieldIndex(fname);
        if (fieldIndex >= 0)
            return getValue(fieldIndex);
        // An unknown name throws DataError rather than returning null.
        throw new DataError("Field not found: " + fname);
    }

    /**
     * Create index of field information names and their record set field indices.
     */
    default Map<String, RecordsetField> getFieldMap() {
        // Names are keyed without regard to case, so duplicate names differing only in case keep
        // the last field.
        Map<String, RecordsetField> result = new TreeMap<>(String::compareToIgnoreCase);
        streamFields().forEach(field->result.put(field.getName(), field));
        return result;
    }

    /**
     * Get all recordset fields of this recordset.
     * @return Iterable with all recordset fields of current row.
     */
    default Iterable<RecordsetField> getFields() {
        // Each iteration reads the field count afresh from the record.
        return () -> new ItemByCountIterator<>(getFieldCount(), index -> getField(index));
    }

    /**
     * Create stream from record fields.
     */
    default Stream<RecordsetField> streamFields() {
        // Sequential stream over fields in index order.
        return StreamSupport.stream(getFields().spliterator(), false);
    }

    /**
     * Get field name.
     * @param fieldIndex
     */
    default String getFieldName(int fieldIndex) {
        // Throws NullPointerException when getField returns null for an index out of range.
        return getField(fieldIndex).getName();
    }

    /**
     * Get Enum from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param enumClass enum class
     * @param fieldName field name. eg. "name"
     * @return returns value in given field as Enum, e.g STATUS.Valid
     */
    default <E extends Enum<E>> E getEnum(Class<E> enumClass, String fieldName) {
        // Field-name access goes through getValue(String), so a missing field or end of data
        // raises DataError.
        return RecordValueConverter.getEnumFromValue(enumClass, getValue(fieldName));
    }

    /**
     * Get Enum from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param enumClass enum class
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return returns value in given field as Enum, e.g STATUS.Valid
     */
    default <E extends Enum<E>> E getEnum(Class<E> enumClass, int fieldIndex) {
        // Index access skips the name and existence checks.
        return RecordValueConverter.getEnumFromValue(enumClass, getValue(fieldIndex));
    }

    /**
     * Get Money from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName
     * @return Money value
     */
    default Money getMoney(String fieldName) {
        return RecordValueConverter.getMoneyFromValue(getValue(fieldName));
    }

    /**
     * Get Money from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex
     * @return Money value
     */
    default Money getMoney(int fieldIndex) {
        return RecordValueConverter.getMoneyFromValue(getValue(fieldIndex));
    }

    /**
     * Get Currency from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName
     * @return Currency value
     */
    default Currency getCurrency(String fieldName) {
        return RecordValueConverter.getCurrencyFromValue(getValue(fieldName));
    }

    /**
     * Get Currency from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex
     * @return Currency value
     */
    default Currency getCurrency(int fieldIndex) {
        return RecordValueConverter.getCurrencyFromValue(getValue(fieldIndex));
    }

    /**
     * Get DateTime from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName field name. eg. "birthDate"
     * @return returns value in given field as DateTime, e.g 27.5.1957 00:00:00
     */
    default DateTime getDateTime(String fieldName) {
        return RecordValueConverter.getDateTimeFromValue(getValue(fieldName));
    }

    /**
     * Get DateTime from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return returns value in given field as DateTime, e.g 27.5.1957 00:00:00
     */
    default DateTime getDateTime(int fieldIndex) {
        return RecordValueConverter.getDateTimeFromValue(getValue(fieldIndex));
    }

    /**
     * Get integer from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName field name. eg. "paxCount"
     * @return returns value in given field as integer, e.g 440
     */
    default int getInteger(String fieldName) {
        return RecordValueConverter.getIntegerFromValue(getValue(fieldName));
    }

    /**
     * Get integer from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return returns value in given field as integer, e.g 440
     */
    default int getInteger(int fieldIndex) {
        return RecordValueConverter.getIntegerFromValue(getValue(fieldIndex));
    }

    /**
     * Get long integer from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName field name. eg. "accountId"
     * @return returns value in given field as long, e.g 487542506175657
     */
    default long getLong(String fieldName) {
        return RecordValueConverter.getLongFromValue(getValue(fieldName));
    }

    /**
     * Get long integer from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return returns value in given field as long, e.g 487542506175657
     */
    default long getLong(int fieldIndex) {
        return RecordValueConverter.getLongFromValue(getValue(fieldIndex));
    }

    /**
     * Get floating point from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName field name. eg. "lonLat"
     * @return returns value in given field as float, e.g 50.21
     */
    default float getFloat(String fieldName) {
        return RecordValueConverter.getFloatFromValue(getValue(fieldName));
    }

    /**
     * Get floating point from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return returns value in given field as float, e.g 50.21
     */
    default float getFloat(int fieldIndex) {
        return RecordValueConverter.getFloatFromValue(getValue(fieldIndex));
    }

    /**
     * Get floating point from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName field name. eg. "lonLat"
     * @return returns value in given field as double, e.g 50.21
     */
    default double getDouble(String fieldName) {
        return RecordValueConverter.getDoubleFromValue(getValue(fieldName));
    }

    /**
     * Get floating point from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return returns value in given field as double, e.g 50.21
     */
    default double getDouble(int fieldIndex) {
        return RecordValueConverter.getDoubleFromValue(getValue(fieldIndex));
    }

    /**
     * Get boolean flag from cell in record based on values from current row ,indexed by fieldName wrapped by pointer.
     * @param fieldName field name. eg. "isCanceled"
     * @return value in given field as boolean
     */
    default boolean getBoolean(String fieldName) {
        return RecordValueConverter.getBooleanFromValue(getValue(fieldName));
    }

    /**
     * Get boolean flag from cell in record based on values from current row ,indexed by fieldIndex wrapped by pointer.
     * @param fieldIndex index of field in record. eg. 0, 1, 2 etc
     * @return value in given field as boolean
     */
    default boolean getBoolean(int fieldIndex) {
        return RecordValueConverter.getBooleanFromValue(getValue(fieldIndex));
    }

    /**
     * Test if cell value is null or empty
     * @param fieldName
     * @return true is value is null or empty
     */
    default boolean isNullOrEmpty(String fieldName) {
        return RecordValueConverter.isNullOrEmpty(getValue(fieldName));
    }

    /**
     * Test if cell value is null or empty
     * @param fieldIndex
     * @return true is value is null or empty
     */
    default boolean isNullOrEmpty(int fieldIndex) {
        return RecordValueConverter.isNullOrEmpty(getValue(fieldIndex));
    }
}
