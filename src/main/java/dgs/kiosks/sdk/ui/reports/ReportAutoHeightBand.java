/*
 * Prints its children as a band whose height follows its content: the topmost visible child sets
 * the band's top, empty space above it is dropped, and the band ends at the lowest bottom its
 * children report. The height passed in is not used.
 */
package dgs.kiosks.sdk.ui.reports;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

public class ReportAutoHeightBand extends ReportBand {

    Color clBackground=new Color(0f, 0.4f, 1f);

    @Override
    protected Color getBandColor() {
        return clBackground;
    }

    @Override
    protected String getBandTitle() {
        return "Auto";
    }

    @Override
    public int printToReport(Report report, Graphics2D g, int x, int y, int w, int h) {
        if ( getComponentCount() == 0 ) return y;

        // Topmost Y among visible children of any type; with none visible the band prints nothing
        // and y comes back unchanged.
        int firstY = Integer.MAX_VALUE;
        for(int i=0; i<getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c.isVisible() && c.getY() < firstY) firstY=c.getY();
        }
        if ( firstY == Integer.MAX_VALUE ) return y;

        int maxY = y;
        for(int i=0; i<getComponentCount(); i++) {
            Component c = getComponent(i);
            // Each visible ReportControl is placed relative to the topmost child, e.g. a child at
            // screen x 52 prints at (52 − 32) × 2 − 16 = 24 dots, and one 10 pixels below the top
            // child starts 20 dots below y.
            if ( c.isVisible() && c instanceof ReportControl ) {
                ReportControl rc = (ReportControl)c;
                // X is shifted by the ruler margin and the left non-printable strip to map into
                // the printable area.
                int dy=rc.printToReport(report, g,
                        Report.getPrintScale(c.getX()-Report.MARGIN) - report.getLeftNonPrintableArea(),
                        y + Report.getPrintScale(c.getY() - firstY),
                        Report.getPrintScale(c.getWidth()),
                        Report.getPrintScale(c.getHeight()));
                // Keeps the lowest bottom returned by any child as the band's end.
                if ( dy > maxY ) maxY = dy;
            }
        }
        return maxY;
    }
}
