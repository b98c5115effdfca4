/*
 * Contract for grid data: rows sort by a column index and filter by one or several regular
 * expressions, columns are described by ColumnInfo found by index or name, and clients registered
 * with addClient are told of changes.
 */
package eu.prideno.common.sdb.grids;

/**
 * Rows and columns shown by a grid, sortable and filterable.
 */
public interface GridDataSource {

    void sort(int columnIndex, SortOrder order);

    void filter(String regex);

    void filter(String[] regex);

    int getRowCount();

    boolean isEmpty();

    void setRowIndex(int index);

    String getMeta();

    String getData(int columnIndex, int rowIndex);

    String getSummary(int columnIndex);

    int getColumnCount();

    ColumnInfo getColumnInfo(int index);

    ColumnInfo getColumnInfo(String columnName);

    void addClient(DataClient dataClient);

    String getValue(int columnIndex);

    String getValue(String fieldName);
}
