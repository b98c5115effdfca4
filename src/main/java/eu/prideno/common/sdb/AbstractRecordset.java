/*
 * Supplies the shared behaviour of row-cursor recordsets on top of the abstract cell and cursor
 * methods that subclasses implement. Navigation helpers such as first, read and locate move the
 * same row index that getValue reads, so they change the caller's position. A name-to-field map is
 * built lazily and cached until resetFieldMap clears it. Rows can also be walked as Record
 * pointers, gathered from a stream into a DynamicRecordset, or viewed in reverse through a
 * wrapper.
 */
package eu.prideno.common.sdb;

import org.apache.commons.lang3.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Represents abstract recordset for record wrapping.
 * <br>It is implementing methods required by Recordset interface.
 * <br>It is implementing methods for creating Iterator, Map<FieldName, RecordsetField> and reverse.
 */
public abstract class AbstractRecordset implements Recordset {

    //index
    private Map<String, RecordsetField> fieldMap;

    //<editor-fold desc="All implemented recordset methods">
    /**
     * Get recordset field in specified index.
     */
    @Override
    abstract public RecordsetField getField(int index);

    @Override
    abstract public String getValue(int fieldIndex);

    @Override
    abstract public String getValue(int fieldIndex, int rowIndex);

    @Override
    abstract public int getRowCount();

    @Override
    abstract public int getRowIndex();

    @Override
    abstract public void setRowIndex(int index);

    @Override
    abstract public int getFieldCount();

    //</editor-fold>

    protected void resetFieldMap() {
        fieldMap = null;
    }

    @Override
    public Map<String, RecordsetField> getFieldMap() {
        // Built once from streamFields with Collectors.toMap, so a repeated field name throws
        // IllegalStateException. Lookups need the exact name, and the map stays cached until
        // resetFieldMap.
        if (fieldMap == null)
            fieldMap = streamFields().collect(Collectors.toMap(field -> field.getName(), field -> field));
        return fieldMap;
    }

    @Override
    public Iterator<Record> iterate() {
        // Each Record handed out is a RecordPointer fixed to one row index. hasNext itself
        // advances the counter, so for 3 rows the records point at indexes 0, 1 and 2, and the
        // fourth hasNext returns false.
        return new Iterator<Record>() {

            int iteratedIndex = -1;

            @Override
            public boolean hasNext() {
                return ++iteratedIndex < AbstractRecordset.this.getRowCount();
            }

            @Override
            public Record next() {
                return new RecordPointer(AbstractRecordset.this, iteratedIndex);
            }
        };
    }

    /**
     * Create stream collector for collecting Record to DynamicRecordset.
     */
    public static Collector<Record, ?, DynamicRecordset> collect() {
        // The first record added to an empty DynamicRecordset defines its fields by name and type,
        // and later records are copied by position. Partial results are merged with the varargs
        // DynamicRecordset constructor, which appends the second part's rows after the first.
        return Collector.of(
                () -> new DynamicRecordset(),
                (dr, record) -> {
                    if (dr.getFieldCount() == 0)
                        record.streamFields().forEach(field -> dr.addField(field.getName(), field.getFieldType()));
                    dr.addRow(record);
                },
                (a, b) -> new DynamicRecordset(a, b),
                Collector.Characteristics.CONCURRENT, Collector.Characteristics.IDENTITY_FINISH
        );
    }

    @Override
    public String getMeta() {
        return null;
    }

    @Override
    public String getFieldName(int index) {
        return getField(index).getName();
    }

    int readIndex = -1;

    @Override
    public void first() {
        // readIndex restarts one before the first row so the next read() lands on row 0. Calling
        // first() and then looping on read() visits rows 0, 1, 2 and so on.
        readIndex = -1;
        setRowIndex(0);
    }

    public boolean read() {
        // Moves the cursor to the next read position and reports whether it still points at data.
        setRowIndex(++readIndex);
        return !eof();
    }

    public boolean locate(String fldName, String value) {
        return locate(getFieldIndex(fldName), value);
    }

    public boolean locate(int colIndex, String value) {
        // The starting row is remembered so a failed search can restore it. On success the cursor
        // is left on the matching row.
        int x = getRowIndex();
        first();
        while (!eof()) {
            // A null cell matches only a null value.
            if (Objects.equals(getValue(colIndex), value))
                return true;
            next();
        }
        setRowIndex(x);
        return false;
    }

    public boolean locateIgnoreCase(String fldName, String value) {
        return locateIgnoreCase(getFieldIndex(fldName), value);
    }

    public boolean locateIgnoreCase(int colIndex, String value) {
        // Same scan as locate, but StringUtils.equalsIgnoreCase treats two nulls as equal and a
        // null against text as unequal.
        int x = getRowIndex();
        first();
        while (!eof()) {
            if (StringUtils.equalsIgnoreCase(getValue(colIndex), value))
                return true;
            next();
        }
        setRowIndex(x);
        return false;
    }

    public Recordset reverse() {
        return new ReversedRecordset(this);
    }


}
