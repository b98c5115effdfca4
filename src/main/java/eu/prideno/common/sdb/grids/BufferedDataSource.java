package eu.prideno.common.sdb.grids;

import eu.prideno.common.data.Money;
import eu.prideno.common.sdb.Recordset;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BufferedDataSource implements GridDataSource {

    /**
     * Each column can have a distinguishing title and different width.
     */
    public List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
    private List<DataClient> dataClients = new ArrayList<DataClient>();
    /**
     * Stores all records held in memory.
     */
    private List<DataRow> dataRows = new ArrayList<DataRow>();

    /**
     * Represents a row in a table and holds every cell from the row.
     */
    private class DataRow {

        List<String> columns = new ArrayList<String>();

        public String getColumn(int index) {
            return columns.get(index);
        }

        public DataRow() {
        }

        public DataRow(String[] values) {
            if (values != null) {
                columns.addAll(Arrays.asList(values));
            }
        }
    }
    private String meta = "";
    /**
     * sortColumnIndex -1 means no sort has been done yet.
     */
    private int sortColumnIndex = -1, sortMultiplier = 1;
    private SortOrder sortOrder = SortOrder.Ascending;
    private Collator collator = Collator.getInstance();
    private List<CollationKey> keys;
    private double[] iKeys;
    private boolean numeric;
    /**
     * filtered is 0 when no filter is active, 1 for the per-column filter and 2 for the text
     * filter; filterIndex then holds the stored row numbers of the first filteredCount visible
     * rows.
     */
    private int filtered = 0,
            filteredCount = 0;
    private int[] filterIndex = null;
    private int rowIndex = -1;
    private String[] filterRegex;

    /**
     * Exchange two records in two arrays in a way that changes the order of
     * data in both.
     *
     * @param indexA index of record A.
     * @param indexB index of record B.
     * @param useIndex set true if the keys array should be also considered in
     * the exchange.
     */
    private void exchangeRecord(int indexA, int indexB, boolean useIndex) {
        // nothing to exchange if the collection is empty or has a single record
        if (dataRows.size() < 2) {
            return;
        }

        DataRow ra = this.dataRows.get(indexA),
                rb = this.dataRows.get(indexB);

        this.dataRows.set(indexB, ra);
        this.dataRows.set(indexA, rb);

        // During sorting the keys must be swapped with their rows, otherwise key i would no longer
        // describe row i.
        if (useIndex) {
            // if we need to exchange keys also, we have to be aware that there are two types of keys
            // one is a collation key used as a wrapper for non-numeric data (strings are using this)
            // the second if an index and is used as a wrapper for numeric columns (money, numeric and
            // date/time columns mostly)

            if (this.numeric) {
                double tmp = iKeys[indexA];
                iKeys[indexA] = iKeys[indexB];
                iKeys[indexB] = tmp;
            } else {
                CollationKey ca = keys.get(indexA);
                CollationKey cb = keys.get(indexB);

                this.keys.set(indexA, cb);
                this.keys.set(indexB, ca);
            }
        }
    }

    private int compareRows(int row, Double pivotD, CollationKey pivotCK) {
        if (this.numeric) {
            // The pivot was already multiplied by sortMultiplier, so with -1 both sides flip sign
            // and the comparison reverses, giving descending order.
            double va = iKeys[row] * this.sortMultiplier;

            if (va == pivotD.doubleValue()) {
                return 0;
            } else {
                return va < pivotD ? -1 : 1;
            }
        } else {
            // Collation keys cannot be negated, so the comparison result is flipped instead.
            return (keys.get(row).compareTo(pivotCK)) * this.sortMultiplier;
        }
    }

    /**
     * Sorts the records between the given bounds using quicksort.
     */
    private void quicksort(int low, int high) {
        int i = low, j = high;

        int pivotidx = low + (high - low) / 2;
        CollationKey pivotCK = null;
        Double pivotD = null;

        if (this.numeric) {
            // The pivot value is copied before any exchange, so moving the pivot row during
            // partitioning does not change what rows are compared against.
            pivotD = iKeys[pivotidx] * this.sortMultiplier;
        } else {
            pivotCK = keys.get(pivotidx);
        }

        while (i <= j) {
            while (compareRows(i, pivotD, pivotCK) < 0) {
                i++;
            }
            while (compareRows(j, pivotD, pivotCK) > 0) {
                j--;
            }

            if (i <= j) {
                // Rows equal to the pivot are exchanged too; that keeps i and j moving and stops
                // either scan from running past the bounds.
                this.exchangeRecord(i, j, true);
                i++;
                j--;
            }
        }

        if (low < j) {
            quicksort(low, j);
        }
        if (i < high) {
            quicksort(i, high);
        }
    }

    /**
     * Compute an index during sorting for the data from the front side.
     *
     * @param data binary data.
     * @return sorting index.
     */
    private double indexFText(String data) {
        double x = 0, e = 1;
        // Digits give their value and letters count from 10 upwards, while characters with no
        // numeric value give -1, which the mask turns into 255. Each character is one base-256
        // digit, the last one lowest, so "12" gives 2 + 1 * 256 = 258; up to six characters the
        // result is an exact double.
        for (int i = data.length() - 1; i >= 0; i--) {
            x += e * (Character.getNumericValue(data.charAt(i)) & 0xFF);
            e *= 256;
        }
        return x;
    }

    /**
     * Create key array which will be used during sorting to quickly enhance the
     * performance.
     */
    private void createKeys() {
        ColumnInfo cInfo = getColumnInfo(this.sortColumnIndex);

        // front-indexed text columns are sorted by an index computed from their characters; money
        // columns are indexable and sort by their parsed amount below
        if (cInfo.isTextFrontIndexSort()) {
            this.numeric = true;
            this.iKeys = new double[this.getOrgRowCount()];

            for (int i = 0; i < this.getOrgRowCount(); i++) {
                this.iKeys[i] = indexFText(this.dataRows.get(i).columns.get(this.sortColumnIndex));
            }
        } else {
            if (cInfo.getDataType().isIndexable()) {
                numeric = true;
                iKeys = new double[this.getOrgRowCount()];
                GridDataType gdt = cInfo.getDataType();
                for (int i = 0; i < this.getOrgRowCount(); i++) {
                    iKeys[i] = gdt.getIndex(this.dataRows.get(i).columns.get(this.sortColumnIndex));
                }
            } else {
                this.numeric = false;
                this.keys = new ArrayList<CollationKey>(this.getOrgRowCount());

                for (int i = 0; i < this.getOrgRowCount(); i++) {
                    // For divided text each segment is zero padded, so the collator compares
                    // segments by length-aligned digits.
                    keys.add(collator.getCollationKey(getOrgData(this.sortColumnIndex,
                            i, cInfo.getDataType().isDivText())));
                }
            }
        }
    }

    private void disposeKeys() {
        if (this.keys != null) {
            this.keys.clear();
        }
        this.keys = null;
        this.iKeys = null;
    }

    /**
     * Invert order of the data.
     */
    private void invert() {
        for (int i = 0; i < this.getOrgRowCount() / 2; i++) {
            this.exchangeRecord(i, this.getOrgRowCount() - i - 1, false);
        }
    }

    /**
     * Sorting is implemented mostly in the buffered data source.
     *
     * @param columnIndex column taken as source for sorting.
     * @param order target sorting order.
     */
    @Override
    public void sort(int columnIndex, SortOrder order) {
        try {
            // Sorting the same column again in the other order just reverses the rows, which is
            // cheaper than sorting again.
            if (this.sortColumnIndex == columnIndex) {
                if (this.sortOrder != order) {
                    this.invert();
                }
            } else {
                this.sortColumnIndex = columnIndex;
                this.sortMultiplier = order == SortOrder.Ascending ? 1 : -1;
                // The filtered count is tested, but the keys and the sort cover every stored row.
                if (this.getRowCount() > 0) {
                    this.createKeys();
                    this.quicksort(0, this.getOrgRowCount() - 1);
                }
            }
            this.sortOrder = order;
        } finally {
            // Keys only live for one sort call and are dropped even if sorting throws.
            this.disposeKeys();
        }
        // Filter positions point at stored row numbers, which sorting has just moved, so the
        // active filter is run again.
        switch (filtered) {
            case 1:
                filter(this.filterRegex);
                break;

            case 2:
                filter(this.filterText);
                break;

            default:
                break;
        }
    }

    /**
     * Case insensitive search method.
     *
     * @param value where to search
     * @param regex what pattern to search for
     * @return true when found
     */
    private boolean containsIgnoreCase(String value, String regex) {
        regex = regex.toLowerCase();
        return value.toLowerCase().contains(regex);
    }
    private String filterText = "";

    /**
     * Filter a table with the given text.
     */
    @Override
    public void filter(String regex) {
        this.filterText = regex;

        // A null or empty text removes the filter and shows all rows.
        if ((regex != null) && !regex.isEmpty()) {
            int rc = this.dataRows.size();
            int cc = this.columnInfos.size();

            // The index array is made once with the row count of that moment and reused by later
            // filters.
            if (this.filterIndex == null) {
                this.filterIndex = new int[rc];
            }

            int fi = 0;

            for (int i = 0; i < rc; i++) {
                DataRow dr = this.dataRows.get(i);
                for (int j = 0; j < cc; j++) {
                    // AutoLP columns are left out of the search; one matching column is enough to
                    // keep the row.
                    if (getColumnInfo(j).getDataType() != GridDataType.AutoLP) {
                        if (containsIgnoreCase(dr.getColumn(j), regex)) {
                            this.filterIndex[fi++] = i;
                            break;
                        }
                    }
                }
            }
            this.filteredCount = fi;
            this.filtered = 2;
        } else {
            this.filtered = 0;
            this.filterIndex = null;
            this.filteredCount = 0;
        }

        // Cached sums describe the previous set of visible rows.
        this.summaryValues.clear();
    }

    /**
     * Filter a table with a set of case insensitive substring filters.
     *
     * @param regex collection of filters (one per column).
     */
    @Override
    public void filter(String[] regex) {
        this.filterRegex = regex;

        int rc = this.dataRows.size();

        if (this.filterIndex == null) {
            this.filterIndex = new int[rc];
        }

        int fi = 0;
        // The filter array may be shorter than the column list; missing and empty entries do not
        // restrict. A row is kept only when every non-empty entry matches.
        int cc = regex.length;
        for (int i = 0; i < rc; i++) {
            DataRow dr = this.dataRows.get(i);

            boolean ok = true;

            for (int j = 0; j < cc; j++) {
                if (!regex[j].isEmpty()) {
                    if (!containsIgnoreCase(dr.getColumn(j), regex[j])) {
                        // one of the expressions not ok - it should not make sense to test further
                        ok = false;
                        break;
                    }
                }
            }

            if (ok) {
                this.filterIndex[fi++] = i;
            }
        }
        this.filteredCount = fi;
        this.filtered = 1;

        this.summaryValues.clear();
    }

    public BufferedDataSource() {
    }

    public BufferedDataSource(Recordset recordset) {
        for (int i = 0; i < recordset.getFieldCount(); i++) {
            // Columns from a recordset are all text, 100 pixels wide, in field order.
            addColumn(i, i, recordset.getFieldName(i), 100, GridDataType.Text);
        }

        for (int i = 0; i < recordset.getRowCount(); i++) {
            DataRow row = new DataRow();

            for (int j = 0; j < recordset.getFieldCount(); j++) {
                row.columns.add(recordset.getValue(j, i));
            }

            this.dataRows.add(row);
        }

        this.meta = recordset.getMeta();
        // The current row starts at the first record only when there is one; otherwise it stays
        // -1.
        if (this.dataRows.size() > 0) {
            this.rowIndex = 0;
        }
    }

    @Override
    public int getRowCount() {
        if (this.filtered > 0) {
            return this.filteredCount;
        } else {
            return this.dataRows.size();
        }
    }

    @Override
    public boolean isEmpty() {
        return getRowCount() == 0;
    }

    private int getOrgRowCount() {
        return this.dataRows.size();
    }

    @Override
    public void setRowIndex(int index) {
        this.rowIndex = index;
    }

    @Override
    public String getMeta() {
        return this.meta;
    }

    @Override
    public String getData(int columnIndex, int rowIndex) {
        if (this.dataRows.isEmpty()) {
            return "";
        }
        // With a filter, rowIndex counts visible rows and is mapped to the stored row.
        if (this.filtered > 0) {
            return this.dataRows.get(this.filterIndex[rowIndex]).getColumn(columnIndex);
        } else {
            return this.dataRows.get(rowIndex).getColumn(columnIndex);
        }
    }

    ArrayList<String> summaryValues = new ArrayList<String>();

    @Override
    public String getSummary(int columnIndex) {
        // The cache grows on demand; null marks a sum not yet computed.
        while (summaryValues.size() <= columnIndex) {
            summaryValues.add(null);
        }

        if (summaryValues.get(columnIndex) == null) {
            Money x = Money.ZERO;
            boolean allOk = true,
                    someOk = false;
            for (int y = 0; y < this.getRowCount(); y++) {
                String d;

                if (this.filtered > 0) {
                    d = this.dataRows.get(this.filterIndex[y]).columns.get(columnIndex);
                } else {
                    d = this.dataRows.get(y).columns.get(columnIndex);
                }

                // Empty cells and cells Money cannot parse are skipped; if none parse, the summary
                // is an empty string.
                if (!d.isEmpty()) {
                    try {
                        x = x.add(Money.parse(d));
                        someOk = true;
                    } catch (Exception ex) {
                        allOk = false;
                    }
                }
            }

            // the sum is shown as soon as at least one value could be parsed,
            // even if parsing of other values failed
            summaryValues.set(columnIndex, someOk ? x.toString() : "");
        }

        return summaryValues.get(columnIndex);
    }

    public String getOrgData(int columnIndex, int rowIndex, boolean divText) {
        String s = this.dataRows.get(rowIndex).getColumn(columnIndex);
        if (divText) {
            // Each '/'-separated segment is left padded with zeros to 16 characters, so "3/12"
            // becomes "0000000000000003/0000000000000012". A segment longer than 16 characters
            // makes substring throw StringIndexOutOfBoundsException.
            String[] ss = s.split("/");
            String s0 = "000000000000000000000000000000000000";
            s = "";
            for (int i = 0; i < ss.length; i++) {
                s = s + s0.substring(0, 16 - ss[i].length()) + ss[i];
                if (i != ss.length - 1) {
                    s = s + "/";
                }
            }
        }

        return s;
    }

    /**
     * Get number of columns in the grid.
     *
     * @return number of columns.
     */
    @Override
    public int getColumnCount() {
        return this.columnInfos.size();
    }

    /**
     * Get column information object for the column.
     *
     * @param index column index.
     * @return column information object.
     */
    @Override
    public ColumnInfo getColumnInfo(int index) {
        return this.columnInfos.get(index);
    }

    @Override
    public ColumnInfo getColumnInfo(String columnName) {
        for (int i = 0; i < columnInfos.size(); i++) {
            if (columnInfos.get(i).getFieldName().equalsIgnoreCase(columnName)) {
                return columnInfos.get(i);
            }
        }

        return null;
    }

    @Override
    public void addClient(DataClient dataClient) {
        this.dataClients.add(dataClient);
    }

    /**
     * Do we have to notify data change after the datasource is unlocked?
     */
    private boolean dataChanged = false;

    /**
     * Do we have to notify model change after the datasource is unlocked?
     */
    private boolean modelChanged = false;
    private boolean locked = false;

    public void notifyDataChange() {
        if (locked) {
            dataChanged = true;
        } else {
            for (int i = 0; i < dataClients.size(); i++) {
                dataClients.get(i).dataChanged();
            }
        }
        // Sums are discarded at once even while locked, since the data already changed.
        summaryValues.clear();
    }

    public void notifyModelChange() {
        if (locked) {
            modelChanged = true;
        } else {
            for (int i = 0; i < dataClients.size(); i++) {
                dataClients.get(i).modelChanged();
            }
        }
        summaryValues.clear();
    }

    /**
     * While locked, notifications are only recorded; unlock sends each kind at most once.
     */
    public void lock() {
        dataChanged = false;
        modelChanged = false;
        locked = true;
    }

    public void unlock() {
        // The lock is cleared first so the notify calls below reach the clients instead of being
        // recorded again.
        locked = false;
        if (dataChanged) {
            notifyDataChange();
        }
        if (modelChanged) {
            notifyModelChange();
        }
    }

    /**
     * Create a new column.
     *
     * @return newly added column.
     */
    public ColumnInfo addColumn() {
        ColumnInfo ci = new ColumnInfo();
        columnInfos.add(ci);
        notifyModelChange();
        return ci;
    }

    /**
     * Create a new column data source directly.
     *
     * @param index order number of a column.
     * @param dsIndex order number in the table.
     * @param title column header.
     * @param width width of a column in pixels.
     * @param dtype data type of a column.
     * @return newly created column.
     */
    public ColumnInfo addColumn(int index, int dsIndex, String title, int width, GridDataType dtype) {
        ColumnInfo ci = new ColumnInfo(index, dsIndex, title, width, dtype);
        columnInfos.add(ci);
        notifyModelChange();
        return ci;
    }

    /**
     * Set a concrete value in the table; indexes out of range are ignored.
     *
     * @param columnIndex column index.
     * @param rowIndex row index.
     * @param data data as a string from the table.
     */
    public void setData(int columnIndex, int rowIndex, String data) {
        // Only the upper bounds are checked; a negative index still throws.
        if ((columnIndex >= this.getColumnCount()) || (rowIndex >= this.getOrgRowCount())) {
        } else {
            DataRow dataRow;
            dataRow = this.dataRows.get(rowIndex);
            dataRow.columns.set(columnIndex, data);
        }
    }

    public void setRow(int rowIndex, int identity, String[] data) {
        if (rowIndex >= this.getOrgRowCount()) {
        } else {
            DataRow dataRow = this.dataRows.get(rowIndex);
            for (int i = 0; i < getColumnCount(); i++) {
                // data needs at least one value per column.
                dataRow.columns.set(i, data[i]);
            }
        }
    }

    @Override
    public String getValue(int id) {
        // The current row is checked against all stored rows, not the visible count.
        if (rowIndex < 0 || rowIndex >= dataRows.size()) {
            return null;
        }
        return getData(id, rowIndex);
    }

    public int getFieldIndex(String fname) {
        for (int i = 0; i < columnInfos.size(); i++) {
            if (columnInfos.get(i).getFieldName().equalsIgnoreCase(fname)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public String getValue(String fname) {
        for (int i = 0; i < columnInfos.size(); i++) {
            if (columnInfos.get(i).getFieldName().equalsIgnoreCase(fname)) {
                return this.getData(i, this.rowIndex);
            }
        }

        return null;
    }
}
