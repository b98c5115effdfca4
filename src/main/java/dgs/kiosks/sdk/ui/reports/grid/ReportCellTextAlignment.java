/*
 * Horizontal text alignments for grid cells, each carrying a flag that says whether its text wraps
 * over several lines or stays on one.
 */
package dgs.kiosks.sdk.ui.reports.grid;

public enum ReportCellTextAlignment {
    LeftSingleLine(false), LeftWordBreak(true), CenterSingleLine(false), CenterWordBreak(true), RightSingleLine(false), RightWordBreak(true);
    boolean breaking;

    private ReportCellTextAlignment(boolean breaking) {
        this.breaking = breaking;
    }

    public boolean isBreaking() {
        return breaking;
    }

}
