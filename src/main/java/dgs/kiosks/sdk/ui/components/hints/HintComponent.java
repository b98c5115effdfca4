/*
 * Paints a hint bubble: a filled body inset by margin on every side, a triangular pointer drawn in
 * the margin on the side given by hintDirection, and wrapped text inside the body. hintPosition is
 * a coordinate in the parent's space, so the pointer tip is found by subtracting this component's
 * own x or y. Each setter stores its value and requests a repaint.
 */
package dgs.kiosks.sdk.ui.components.hints;

import dgs.kiosks.sdk.ui.components.ComponentHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class HintComponent extends JComponent {

    Color clText = new Color(0.0f, 0.0f, 0.0f);

    /**
     * margin is the band around the body that holds the pointer; padding is the further inset
     * between the body's edge and the text.
     */
    int margin = 16;
    int padding = 16;

    /**
     * Parent-space coordinate the pointer tip aims at: a y value for Left and Right, an x value
     * for Top and Bottom.
     */
    int hintPosition = 0;
    String text = "";
    HintDirection hintDirection = HintDirection.Hook;

    public HintDirection getHintDirection() {
        return hintDirection;
    }

    public void setHintDirection(HintDirection hintDirection) {
        this.hintDirection = hintDirection;
        repaint();
    }

    public void setHintPosition(int hintPosition) {
        this.hintPosition = hintPosition;
        repaint();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    /**
     * Polygon buffers for the three pointer corners, overwritten on every paint.
     */
    int[] xPoints = new int[3];
    int[] yPoints = new int[3];

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g.setColor(this.getBackground());
        // The body fills the area inside the margin; Hook has no case below, so no pointer is
        // drawn for it.
        g.fillRect(margin, margin, this.getWidth() - margin - margin, this.getHeight() - margin - margin);

        // draw hook
        switch (hintDirection) {
            // Left means the bubble sits left of its target, so the pointer is on the right edge
            // pointing right; for example width 300 and margin 16 give a tip at x 299 and a base
            // at x 283.
            case Left:
                xPoints[0] = this.getWidth() - 1;
                xPoints[1] = xPoints[0] - margin;
                xPoints[2] = xPoints[0] - margin;
                yPoints[0] = hintPosition - this.getY();
                yPoints[1] = yPoints[0] - margin;
                yPoints[2] = yPoints[0] + margin;
                g.fillPolygon(xPoints, yPoints, 3);
                break;

            case Right:
                xPoints[0] = 0;
                xPoints[1] = margin;
                xPoints[2] = margin;
                yPoints[0] = hintPosition - this.getY();
                yPoints[1] = yPoints[0] - margin;
                yPoints[2] = yPoints[0] + margin;
                g.fillPolygon(xPoints, yPoints, 3);
                break;

            // Bubble below its target: the pointer sits in the top margin, tip at y 0, base at y
            // margin.
            case Bottom:
                xPoints[0] = hintPosition - this.getX();
                xPoints[1] = xPoints[0] + margin;
                xPoints[2] = xPoints[0] - margin;
                yPoints[0] = 0;
                yPoints[1] = margin;
                yPoints[2] = margin;
                g.fillPolygon(xPoints, yPoints, 3);
                break;

            // Bubble above its target: the pointer sits in the bottom margin, tip on the last
            // pixel row.
            case Top:
                xPoints[0] = hintPosition - this.getX();
                xPoints[1] = xPoints[0] + margin;
                xPoints[2] = xPoints[0] - margin;
                yPoints[0] = this.getHeight() - 1;
                yPoints[1] = yPoints[0] - margin;
                yPoints[2] = yPoints[0] - margin;
                g.fillPolygon(xPoints, yPoints, 3);
                break;
        }



        g.setColor(this.getForeground());
        g.setFont(this.getFont());
        g.getFontMetrics();


        // The wrap width is the width less margin and padding on both sides; both offsets passed
        // are margin + padding.
        ComponentHelper.drawStringMultiline(this, g2d, false, text, this.getWidth() - margin * 2 - padding * 2, margin + padding, margin + padding);



    }
}
