package dgs.kiosks.sdk.ui.components;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A box with a tick and a label text; a tap toggles it and then fires the action listeners.
 */
public class Checkbox extends Label {

    boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the tick without firing an action.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    @Override
    void tapped() {
        // The state is toggled before the listeners fire, so isSelected already returns the new
        // value inside them.
        setSelected(!selected);
        super.tapped();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The box is half the height and centred vertically, and top also serves as the left
        // margin. For example, a height of 40 gives box 20, top 10 and text starting at x 40.
        int box = getHeight() / 2;
        int top = (getHeight() - box) / 2;
        g.setColor(getForeground());
        g2d.setStroke(new BasicStroke(2f));
        g.drawRect(top, top, box, box);
        if (selected) {
            // The tick is two strokes through points at 1/5, 1/2 and 4/5 of the box.
            g.drawLine(top + box / 5, top + box / 2, top + box / 2, top + box * 4 / 5);
            g.drawLine(top + box / 2, top + box * 4 / 5, top + box * 4 / 5, top + box / 5);
        }
        int textX = top * 2 + box;
        paintText(g, getDisplayText(), textX, getWidth() - textX);
    }

}
