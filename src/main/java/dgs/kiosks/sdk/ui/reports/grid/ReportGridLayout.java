package dgs.kiosks.sdk.ui.reports.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The rows of a ReportGrid, filled by its listener in the order header, data, footer.
 */
public class ReportGridLayout {

    final ReportGrid grid;
    List<ReportGridRow> rows = new ArrayList<>();
    /**
     * The part new rows go to. It stays Footer after build, so rows added later land in Footer.
     */
    ReportDocumentPart part = ReportDocumentPart.Header;
    /**
     * Counts rows within the current part; reset on each part change.
     */
    int partRows;

    public ReportGridLayout(ReportGrid grid) {
        this.grid = grid;
    }

    /**
     * Drops the rows built before and builds them anew with the listener.
     */
    public void build(ReportGridListener listener) {
        // Cleared first, so calling build again does not duplicate rows.
        rows.clear();
        startPart(ReportDocumentPart.Header);
        listener.onBuildHeader(this);
        startPart(ReportDocumentPart.Data);
        listener.onBuildData(this);
        startPart(ReportDocumentPart.Footer);
        listener.onBuildFooter(this);
    }

    private void startPart(ReportDocumentPart part) {
        this.part = part;
        partRows = 0;
    }

    public ReportGridRow addRow() {
        // Row indices start at 0 again in each part: header, data and footer all begin at 0.
        ReportGridRow row = new ReportGridRow(part, partRows++, this, grid);
        rows.add(row);
        return row;
    }

    /**
     * Adds a key and value row, unless the value is null or blank. Returns whether it added one.
     */
    public boolean addKeyValue(String key, String value) {
        // A whitespace-only value adds nothing, so optional fields can be passed without a check.
        if (value == null || value.isBlank()) {
            return false;
        }
        // The key takes 40% of the width and the value 60%, both word-wrapped, with the value
        // right-aligned.
        ReportGridRow row = addRow().addCell(40, key).addCell(60, value);
        row.cells.get(0).setTextAlignment(ReportCellTextAlignment.LeftWordBreak);
        row.cells.get(1).setTextAlignment(ReportCellTextAlignment.RightWordBreak);
        return true;
    }

    /**
     * As addKeyValue(String, String), with the key worked out from the value.
     */
    public boolean addKeyValue(Function<String, String> keyFromValue, String value) {
        // Checked before apply, so keyFromValue never sees a null or blank value.
        if (value == null || value.isBlank()) {
            return false;
        }
        return addKeyValue(keyFromValue.apply(value), value);
    }

    public void addLine(String text) {
        addRow().addCell(100, text).cells.get(0).setTextAlignment(ReportCellTextAlignment.LeftWordBreak);
    }

    public void addSpacer() {
        // An empty one-cell row used as a gap. Its height is whatever an empty cell gets.
        addRow().addCell(100, "");
    }
}
