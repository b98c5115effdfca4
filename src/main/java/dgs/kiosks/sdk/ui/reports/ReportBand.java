package dgs.kiosks.sdk.ui.reports;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A horizontal part of a report holding report controls at absolute bounds. The default print
 * is a static band: every visible child at its place, the band keeping its own height.
 */
public abstract class ReportBand extends JComponent implements ReportControl {

    protected abstract Color getBandColor();

    protected abstract String getBandTitle();

    /**
     * Static print: every child is placed from its designer bounds, and the x passed in is not
     * used. The band reserves exactly h, whatever its children return.
     */
    @Override
    public int printToReport(Report report, Graphics2D g, int x, int y, int w, int h) {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            // Only visible ReportControl children print. Other Swing children appear only in the
            // designer.
            if (c.isVisible() && c instanceof ReportControl) {
                ((ReportControl) c).printToReport(report, g,
                        Report.getPrintScale(c.getX() - Report.MARGIN) - report.getLeftNonPrintableArea(),
                        y + Report.getPrintScale(c.getY()),
                        Report.getPrintScale(c.getWidth()),
                        Report.getPrintScale(c.getHeight()));
            }
        }
        return y + h;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color c = getBandColor();
        // A tint of the band colour at alpha 48 of 255.
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 48));
        // Only the left title strip is tinted.
        g.fillRect(0, 0, Report.MARGIN - 1, getHeight() - 1);
        g.setColor(c);
        g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        g.setFont(ReportCommonDraw.getFont(false, false, false, false));
        g.drawString(getBandTitle(), 2, 12);
    }
}
