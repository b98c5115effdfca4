/*
 * Wraps a dynamic recordset in a BufferedDataSource and changes the type of the Amount column to
 * Money. The tests check sorting by value and by name, a text filter across all columns,
 * per-column filters and the column sum that summarizes the filtered rows.
 */
package eu.prideno.common.sdb.grids;

import eu.prideno.common.sdb.DynamicRecordset;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BufferedDataSourceTest {

    @Test
    void sortsFiltersAndSums() {
        DynamicRecordset rs = new DynamicRecordset().addField("Name").addField("Amount");
        rs.addRow().addCell("Anna").addCell("12.50");
        rs.addRow().addCell("Bert").addCell("9.00");
        rs.addRow().addCell("Hanna").addCell("100.25");
        BufferedDataSource ds = new BufferedDataSource(rs);
        // Setting the Money type makes the sort numeric; as text, "100.25" would sort before
        // "9.00".
        ds.columnInfos.set(1, new ColumnInfo(1, 1, "Amount", 100, GridDataType.Money));

        ds.sort(1, SortOrder.Ascending);
        // getData takes the column first and the row second.
        assertEquals("9.00 12.50 100.25", ds.getData(1, 0) + " " + ds.getData(1, 1) + " " + ds.getData(1, 2));
        ds.sort(0, SortOrder.Descending);
        assertEquals("Hanna Bert Anna", ds.getData(0, 0) + " " + ds.getData(0, 1) + " " + ds.getData(0, 2));

        // ANNA matches Anna and Hanna regardless of case, so the sum is 12.50 + 100.25 = 112.75.
        ds.filter("ANNA");
        assertEquals(2, ds.getRowCount());
        assertEquals("112.75", ds.getSummary(1));
        // The empty string leaves Name unfiltered, and "9" on Amount keeps only 9.00; Bert shows
        // again, so this filter replaces the earlier one.
        ds.filter(new String[]{"", "9"});
        assertEquals("Bert", ds.getData(0, 0));
        assertEquals("9.00", ds.getSummary(1));
    }

    @Test
    void sortsAmountsByValue() {
        DynamicRecordset rs = new DynamicRecordset().addField("Amount");
        rs.addRow().addCell("12.50");
        rs.addRow().addCell("-3.00");
        rs.addRow().addCell("9.5");
        BufferedDataSource ds = new BufferedDataSource(rs);
        ds.columnInfos.set(0, new ColumnInfo(0, 0, "Amount", 100, GridDataType.Money));

        ds.sort(0, SortOrder.Ascending);
        // Sorting is numeric, and the cells keep their original text, so 9.5 is not reformatted.
        assertEquals("-3.00 9.5 12.50", ds.getData(0, 0) + " " + ds.getData(0, 1) + " " + ds.getData(0, 2));
    }
}
