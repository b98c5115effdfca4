package eu.prideno.common.sdb;

/**
 * Record witch wraps recordset and provide variable pointer of position in recordset.
 * <br>Once field and row index are setup, wrapper points to defined field and value regardless recordset point.
 *
 */
public class RecordRepointer implements Record {
    private final Recordset rs;
    private  int rowIndex;

    public Recordset getRecordset() {
        return rs;
    }

    public void point(int rowIndex) {
        // Must be called before the first value access; the index starts at 0.
        this.rowIndex = rowIndex;
    }

    /**
     * Pointer to location in recordset.
     * <br>rowIndex pointers has to be assigned explicitly before first access to value
     * @param rs Recordset witch contain data record
     */
    public RecordRepointer(Recordset rs) {
        this.rs = rs;
    }

    @Override
    public RecordsetField getField(int index) {
        return rs.getField(index);
    }

    @Override
    public String getValue(int fieldIndex) {
        // keep recordset position
        int lastIndex = rs.getRowIndex();
        // Cursor is moved only for the duration of the read and then put back.
        rs.setRowIndex(rowIndex);
        String value = rs.getValue(fieldIndex);
        // Recover recordset position
        rs.setRowIndex(lastIndex);
        return value;
    }

    @Override
    public int getFieldCount() {
        return rs.getFieldCount();
    }

    @Override
    public String getValue(String fname) {
        // keep recordset position
        int lastIndex = rs.getRowIndex();
        rs.setRowIndex(rowIndex);
        String value = rs.getValue(fname);
        // Recover recordset position
        rs.setRowIndex(lastIndex);
        return value;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public boolean exists() {
        // Uses the recordset cursor, not the pointed row.
        return rs.exists();
    }

    @Override
    public int getFieldIndex(String name) {
        return rs.getFieldIndex(name);
    }
}
