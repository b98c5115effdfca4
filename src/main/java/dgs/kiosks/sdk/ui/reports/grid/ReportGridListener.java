package dgs.kiosks.sdk.ui.reports.grid;

/**
 * Builds the rows of a ReportGrid part by part and styles each cell before it is drawn.
 */
public interface ReportGridListener {

    void onBuildHeader(ReportGridLayout layout);

    void onBuildData(ReportGridLayout layout);

    void onBuildFooter(ReportGridLayout layout);

    /**
     * Called once for each cell before it is drawn, so the listener can restyle it.
     */
    void drawCell(ReportGridCell cell);
}
