package eu.prideno.common.sdb;

/**
 * Record witch wraps record and provide constant pointer of position in wrapped row.
 * <br>RecordPointer forcedly points to a record. This is not changed against recordset.
 * <br>Once field and row index are setup, they can be called many times.
 * <br>When current recordset cursor points to wrong row, wrap position as pointer at constructor phase.
 */
public class RecordPointer implements Record {
    /**
     * Fixed row; the shared cursor is moved to it on every read.
     */
    private final int rowIndex;
    private final Recordset rs;

    public Recordset getRecordset() {
        return rs;
    }

    /**
     * Pointer to current location in recordset
     * @param rs Recordset witch contain data record
     */
    public RecordPointer(Recordset rs) {
        this.rs = rs;
        this.rowIndex = rs.getRowIndex();
    }

    /**
     * Pointer to location in recordset
     * @param rs Recordset witch contain data record
     * @param index index of row to point
     */
    public RecordPointer(Recordset rs, int index) {
        this.rowIndex = index;
        this.rs = rs;
    }

    @Override
    public RecordsetField getField(int index) {
        return rs.getField(index);
    }

    @Override
    public String getValue(int fieldIndex) {
        // Moves the shared cursor of the recordset and leaves it there, unlike RecordRepointer.
        rs.setRowIndex(rowIndex);
        return rs.getValue(fieldIndex);
    }

    @Override
    public int getFieldCount() {
        return rs.getFieldCount();
    }

    @Override
    public String getValue(String fname) {
        rs.setRowIndex(rowIndex);
        return rs.getValue(fname);
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public boolean exists() {
        // Checks the recordset's current cursor, not the pinned row.
        return rs.exists();
    }

    @Override
    public int getFieldIndex(String name) {
        return rs.getFieldIndex(name);
    }
}
