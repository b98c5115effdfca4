/*
 * Draws a rectangle outline through one method for screen and print, the line thickness coming
 * from the index range in ReportCommonDraw.
 */
package dgs.kiosks.sdk.ui.reports;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Report rectangle outline, used as a separator.
 */
public class ReportRectangle extends JComponent implements ReportControl {

    public ReportRectangle() {
    }

    @Override
    protected void paintComponent(Graphics g) {
        draw(g, 0, 0, getWidth(), getHeight(), false);
    }

    @Override
    public int printToReport(Report report, Graphics2D g, int x, int y, int w, int h) {
        draw(g, x, y, w, h, true);
        return y + h;
    }

    private void draw(Graphics g, int x, int y, int w, int h, boolean print) {
        g.setColor(ReportCommonDraw.SCREEN_COLOR);
        for (int i = ReportCommonDraw.getLineLowIndex(print); i <= ReportCommonDraw.getLineHighIndex(print); i++) {
            // Each pass insets the outline by i: in print i runs 0 and 1, so a 10-wide box gets
            // rects 9 and 7 wide one pixel apart, a 2-pixel line.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }
}
