/*
 * Paints an optional picture stretched to the component on screen and to the given bounds in
 * print; with no image set nothing is drawn.
 */
package dgs.kiosks.sdk.ui.reports;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Report picture, scaled into its bounds.
 */
public class ReportImage extends JComponent implements ReportControl {

    ImageIcon image;

    public ReportImage() {
    }

    public void setImage(ImageIcon image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (image != null) {
            g.drawImage(image.getImage(), 0, 0, getWidth(), getHeight(), null);
        }
    }

    @Override
    public int printToReport(Report report, Graphics2D g, int x, int y, int w, int h) {
        if (image != null) {
            g.drawImage(image.getImage(), x, y, w, h, null);
        }
        // The full height is returned even without an image, so an empty picture still keeps its
        // space.
        return y + h;
    }
}
