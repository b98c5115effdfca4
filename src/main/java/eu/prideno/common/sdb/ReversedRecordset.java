/*
 * Presents another recordset backwards without copying it. Every row read is translated through
 * sourceRow. Fields, row count and metadata come straight from the source at each call, so later
 * changes to the source show through.
 */
package eu.prideno.common.sdb;

/**
 * View of a recordset with its rows in reverse order; the source cursor is not moved.
 */
public class ReversedRecordset extends AbstractRecordset {

    private final Recordset source;
    /**
     * This view's own cursor, separate from the source's, starting at row 0.
     */
    private int rowIndex = 0;

    public ReversedRecordset(Recordset source) {
        this.source = source;
    }

    private int sourceRow(int row) {
        // With 5 rows, row 0 maps to source row 4 and row 4 maps to source row 0.
        return source.getRowCount() - 1 - row;
    }

    @Override
    public RecordsetField getField(int index) {
        return source.getField(index);
    }

    @Override
    public String getValue(int fieldIndex) {
        // Reads through this view's cursor, not the source's.
        return getValue(fieldIndex, rowIndex);
    }

    @Override
    public String getValue(int fieldIndex, int rowIndex) {
        return source.getValue(fieldIndex, sourceRow(rowIndex));
    }

    @Override
    public int getRowCount() {
        return source.getRowCount();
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
    public int getFieldCount() {
        return source.getFieldCount();
    }

    @Override
    public int getFieldIndex(String name) {
        return source.getFieldIndex(name);
    }

    @Override
    public String getMeta() {
        return source.getMeta();
    }
}
