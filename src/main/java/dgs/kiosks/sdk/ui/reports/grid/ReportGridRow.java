package dgs.kiosks.sdk.ui.reports.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a ReportGrid. Cell widths are relative to the sum of the row's cell widths.
 */
public class ReportGridRow {

    List<ReportGridCell> cells = new ArrayList<>();
    /**
     * The sum of the cell widths, so a cell's share is its width divided by this. For cells of 40
     * and 60 the sum is 100 and the first takes 40%; for 1 and 3 the shares are 25% and 75%.
     */
    int width;
    int effectiveHeight;
    final ReportDocumentPart part;
    final int rowIndex;
    final ReportGridLayout layout;
    final ReportGrid grid;

    /**
     * Package-private: rows come only from ReportGridLayout.addRow.
     */
    ReportGridRow(ReportDocumentPart part, int rowIndex, ReportGridLayout layout, ReportGrid grid) {
        this.part = part;
        this.rowIndex = rowIndex;
        this.layout = layout;
        this.grid = grid;
    }

    public ReportGridRow addCell(int width, String text) {
        ReportGridCell cell = new ReportGridCell(part, this, layout, grid);
        cell.width = width;
        // Null text is stored as "".
        cell.text = text == null ? "" : text;
        // The cell's position in the row, counted from 0.
        cell.cellIndex = cells.size();
        // Every cell starts LeftSingleLine; set the alignment after addCell, as addKeyValue does.
        cell.textAlignment = ReportCellTextAlignment.LeftSingleLine;
        cells.add(cell);
        this.width += width;
        return this;
    }

    /**
     * Index of the row within its document part, counted from 0.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public String toString() {
        return "GridRow{part=" + part + ", rowIndex=" + rowIndex + ", cells=" + cells.size() + '}';
    }
}
