/*
 * Keeps an in-memory, editable table of string cells: an ordered field list with a
 * case-insensitive name index, a list of rows, and a current row index that drives getValue. Rows
 * are built by addRow followed by addCell calls, which fill whichever row lastRow points at. Rows
 * can also be copied in by the constructors from maps, records and other recordsets. Reading past
 * the last row or cell yields an empty string rather than an error.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents data in recordset format.
 * <br>RecordsetField information and data rows are contained.
 */
public final class DynamicRecordset extends AbstractRecordset  {

    ArrayList<RecordsetField> fieldArray = new ArrayList<>();
    /**
     * Sorted with compareToIgnoreCase, so lookups by name ignore case. getFieldMap returns this
     * map instead of the cached map of the base class.
     */
    Map<String, RecordsetField> fieldMap = new TreeMap<>(String::compareToIgnoreCase);

    @Override
    public int getFieldIndex(String name) {
        RecordsetField field = fieldMap.get(name);
        return field == null ? -1 : field.getIndex();
    }

    public void setData(int rowIndex, int fieldIndex, String newData) {
        // The cell must already exist, because set does not grow a short row.
        rows.get(rowIndex).cells.set(fieldIndex, newData);
        touchArray();
    }

    @Override
    public Map<String, RecordsetField> getFieldMap() {
        return fieldMap;
    }

    public DynamicRecordset addCellNull() {
        return addCell((String)null);
    }

    public void removeAllRows() {
        rows.clear();
        touchArray();
    }

    private class Row {
        ArrayList<String> cells;

        public Row() {
            cells = new ArrayList<>();
        }

        public Row(int size) {
            cells = new ArrayList<>(size);
        }
    }
    ArrayList<Row> rows = new ArrayList<>();
    private String meta = "";
    /**
     * Cursor position used by getValue(int); it is not checked against the row count when set.
     */
    int rowIndex = 0;

    public DynamicRecordset() {
    }

    public DynamicRecordset(Map<String, ? extends Object> source) {
        // Fields follow the key order of the map and are all typed as strings. A single row is
        // filled in that same order: null values stay null and others become their toString text.
        source.keySet().forEach(key-> addField(key));
        addRow();
        fieldArray.forEach(field->addCell(source.get(field.getName())));
    }

    public DynamicRecordset(Recordset source, boolean forceCopyData) {
        meta = source.getMeta();
        // Without forced copying, a DynamicRecordset source is not copied: both objects share the
        // same field and row lists, so rows added or removed through one appear in the other. The
        // row index is copied but then reset by first() below.
        if (source instanceof DynamicRecordset && forceCopyData == false) {
            DynamicRecordset dr = (DynamicRecordset)source;
            fieldArray = dr.fieldArray;
            fieldMap = dr.fieldMap;
            lastRow = dr.lastRow;
            arrayReady = dr.arrayReady;
            meta = dr.meta;
            readIndex = dr.readIndex;
            rowIndex = dr.rowIndex;
            rows = dr.rows;
            xdata = dr.xdata;
            xfields = dr.xfields;
        } else {
            // Copies field names and types, then walks the source from its first row with next()
            // until eof(). Finally the source's original row index is restored.
            int orgIndex = source.getRowIndex();
            int fldCount = source.getFieldCount();
            for (int i = 0; i < fldCount; i++) {
                addField(source.getFieldName(i), source.getField(i).getFieldType());
            }
            source.first();
            while(!source.eof()) {
                addRow();
                for (int i = 0; i < fldCount; i++) {
                    addCell(source.getValue(i));
                }
                source.next();
            }
            meta = source.getMeta();
            source.setRowIndex(orgIndex);
        }
        first();
    }

    public DynamicRecordset(Recordset ... sources) {
        for(Recordset source : sources) {
            //copy field not yet added to recordset
            int fldCount = source.getFieldCount();
            // Fields are matched by position, so a later source only contributes fields beyond
            // those already present. For example, sources with 2 and then 3 fields give 3 fields,
            // the third taken from the second source. Meta ends as that of the last source.
            for (int i = getFieldCount(); i < fldCount; i++) {
                addField(source.getFieldName(i), source.getField(i).getFieldType());
            }
            //Copy rows from source
            source.first();
            while (!source.eof()) {
                addRow();
                for (int i = 0; i < fldCount; i++) {
                    addCell(source.getValue(i));
                }
                source.next();
            }
            meta = source.getMeta();
        }
        first();
    }

    public DynamicRecordset addField(String fieldName) {
        return addField(fieldName, RecordsetFieldType.StringField);
    }

    public DynamicRecordset copyFieldsFrom(Recordset source) {
        int fldCount = source.getFieldCount();
        for (int i = 0; i < fldCount; i++) {
            addField(source.getFieldName(i), source.getField(i).getFieldType());
        }
        return this;
    }

    public DynamicRecordset addField(String fieldName, RecordsetFieldType recordsetFieldType) {
        // The new field's index is its position in the list. A repeated name, compared without
        // case, points the map at the newer field while both stay in the list.
        int newIndex = fieldArray.size();
        RecordsetField recordsetField = new RecordsetField(newIndex, fieldName, recordsetFieldType);
        fieldMap.put(fieldName, recordsetField);
        fieldArray.add(recordsetField);
        touchArray();
        return this;
    }

    public DynamicRecordset addRow(String[] cells) {
        Row row = new Row();
        // This overload does not set lastRow, so later addCell calls still fill the row made by
        // the last addRow() or addRow(Record).
        row.cells.addAll(Arrays.asList(cells));
        rows.add(row);
        touchArray();
        return this;
    }

    public DynamicRecordset addRow(Record record) {
        Row row = new Row(getFieldCount());
        // lastRow is set first so that each addCell in the loop appends to this new row, copying
        // the record's values by field position.
        lastRow = row;
        for(int i = 0; i < getFieldCount(); i++) {
            addCell(record.getValue(i));
        }
        rows.add(row);
        touchArray();
        return this;
    }

    Row lastRow = null;

    public DynamicRecordset addRow() {
        Row row = new Row(getFieldCount());
        rows.add(row);
        lastRow = row;
        touchArray();
        return this;
    }

    public void removeRow() {
        if (eof())
            return;
        removeRow(getRowIndex());
    }

    public void removeRow(int index) {
        rows.remove(index);
        touchArray();
    }

    public DynamicRecordset addCell(String fieldName, String value) {
        RecordsetField field = fieldMap.get(fieldName);
        int index = field.getIndex();
        // Pads the current row with nulls up to the field's position. For a field at index 3 on an
        // empty row, four nulls are added and the last is replaced. An unknown field name throws
        // NullPointerException.
        while (lastRow.cells.size() < index + 1)
            lastRow.cells.add(null);
        lastRow.cells.set(index, value);
        touchArray();
        return this;
    }

    public DynamicRecordset addCell(Object value) {
        // Appends to lastRow, so addRow must have been called first.
        lastRow.cells.add(value == null ? null : value.toString());
        touchArray();
        return this;
    }

    public DynamicRecordset addCell(DateTime value) {
        // String concatenation turns a null DateTime into the text null.
        return addCell("" + value);
    }

    public DynamicRecordset addCell(int value) {
        return addCell("" + value);
    }

    public DynamicRecordset addCell(boolean value) {
        // Booleans are stored as t and f.
        return addCell(value ? "t" : "f");
    }

    public DynamicRecordset addCell(Money value) {
        return addCell("" + value.toString());
    }

    public DynamicRecordset addCell(int rowIndex, String cell) {
        // Appends at the end of the given row, not at a field position.
        rows.get(rowIndex).cells.add(cell);
        touchArray();
        return this;
    }



    boolean arrayReady = false;
    String[][] xdata;
    RecordsetField[] xfields;

    private void touchArray() {
        arrayReady = false;
    }

    @Override
    public String getValue(int fieldIndex) {
        // Past the last row, or past the cells of a short row, the result is an empty string,
        // while a stored null is returned as null.
        if (rowIndex >= rows.size())
            return "";
        Row row = rows.get(rowIndex);
        if (fieldIndex >= row.cells.size())
            return "";
        return row.cells.get(fieldIndex);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getFieldCount() {
        return fieldArray.size();
    }

    @Override
    public String getMeta() {
        return meta;
    }

    @Override
    public RecordsetField getField(int index) {
        // Indexes past the end give null; a negative index throws from ArrayList.get.
        if (index < fieldArray.size())
            return fieldArray.get(index);
        return null;
    }

    @Override
    public String getValue(int fieldIndex, int rowIndex) {
        // Unlike getValue(int), this reads directly and throws IndexOutOfBoundsException for a
        // missing row or cell.
        return rows.get(rowIndex).cells.get(fieldIndex);
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public void setRowIndex(int index) {
        rowIndex = index;
    }

    @Override
    public boolean exists() {
        // Only the upper bound is checked.
        return getRowIndex() < getRowCount();
    }
}
