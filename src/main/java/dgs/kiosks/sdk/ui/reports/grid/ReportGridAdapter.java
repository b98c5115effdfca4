/*
 * Implements ReportGridListener with empty methods, so a subclass overrides only the build or
 * per-cell hooks it needs and the others do nothing.
 */
package dgs.kiosks.sdk.ui.reports.grid;

public class ReportGridAdapter implements ReportGridListener {

    @Override
    public void onBuildHeader(ReportGridLayout layout) {

    }

    @Override
    public void onBuildData(ReportGridLayout layout) {

    }

    @Override
    public void onBuildFooter(ReportGridLayout layout) {

    }

    @Override
    public void drawCell(ReportGridCell cell) {

    }

}
