package eu.prideno.common.sdb.grids;

/**
 * Column of a grid data source: position in the grid and in the data, title, width and type.
 */
public class ColumnInfo {

    private int index;
    private int dsIndex;
    private String title;
    private int width;
    /**
     * Text unless the full constructor sets it; the no-arg constructor also leaves both positions
     * at 0 and the title null.
     */
    private GridDataType dataType = GridDataType.Text;

    public ColumnInfo() {
    }

    public ColumnInfo(int index, int dsIndex, String title, int width, GridDataType dataType) {
        this.index = index;
        this.dsIndex = dsIndex;
        this.title = title;
        this.width = width;
        this.dataType = dataType;
    }

    public GridDataType getDataType() {
        return dataType;
    }

    /**
     * The column's title names its data field.
     */
    public String getFieldName() {
        // The title doubles as the field name, so changing a title also changes the field name.
        return title;
    }

    public boolean isTextFrontIndexSort() {
        return false;
    }
}
