package dgs.kiosks.sdk.ui.components;

import dgs.kiosks.sdk.ui.components.mtext.MeasuredText;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class ComponentHelper {

    /**
     * True when c sits on a page designed at half the screen size; false with no page ancestor.
     */
    public static boolean isDesignTimeHalfSize(Component c) {
        // The search starts at the parent, so a RaspuiPage passed in is judged by its own page
        // ancestors.
        Container p = c.getParent();
        while (p != null && !(p instanceof RaspuiPage)) {
            p = p.getParent();
        }
        return p != null && ((RaspuiPage) p).designTimeHalfSize;
    }

    /**
     * Draws text word-wrapped to width in c's font with its top-left at (x, y), unless measureOnly;
     * returns the height of the wrapped text.
     */
    public static int drawStringMultiline(JComponent c, Graphics2D g, boolean measureOnly, String text, int width, int x, int y) {
        // A fresh MeasuredText is built on every call, so nothing is cached between measurements.
        MeasuredText mt = new MeasuredText();
        mt.setFont(c.getFont());
        mt.setWidth(width);
        // Null text is measured and drawn as empty.
        mt.setText(text == null ? "" : text);
        if (!measureOnly) {
            mt.draw(g, x, y);
        }
        return mt.getHeight();
    }

    public static int measureStringMultiline(JComponent c, String text, int width) {
        // A null Graphics is passed here, which works only because measureOnly skips the draw.
        return drawStringMultiline(c, null, true, text, width, 0, 0);
    }

}
