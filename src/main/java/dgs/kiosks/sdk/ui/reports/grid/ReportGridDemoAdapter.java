package dgs.kiosks.sdk.ui.reports.grid;

/**
 * Sample rows shown in the designer until a grid gets its own listener.
 */
public class ReportGridDemoAdapter extends ReportGridAdapter {

    @Override
    public void onBuildHeader(ReportGridLayout layout) {
        // Widths are relative to the row sum, so 50 and 50 give two halves.
        layout.addRow().addCell(50, "Column 1").addCell(50, "Column 2");
    }

    @Override
    public void onBuildData(ReportGridLayout layout) {
        layout.addRow().addCell(50, "Value 1").addCell(50, "Value 2");
        layout.addRow().addCell(50, "Value 3").addCell(50, "Value 4");
    }

    @Override
    public void onBuildFooter(ReportGridLayout layout) {
        // One cell spans the whole row; any width alone would do the same.
        layout.addRow().addCell(100, "Footer");
    }
}
