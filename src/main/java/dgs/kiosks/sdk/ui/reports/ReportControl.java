package dgs.kiosks.sdk.ui.reports;

import java.awt.Graphics2D;

/**
 * A part of a report that can draw itself at print scale.
 */
public interface ReportControl {

    /**
     * Draws the control into (x, y, w, h) of the print image and returns the y just below what
     * was printed.
     */
    int printToReport(Report report, Graphics2D g, int x, int y, int w, int h);
}
