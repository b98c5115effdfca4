/*
 * Default graphics theme with fixed values: a white full-screen background, white on dark gray for
 * every colour aspect, 12-point fonts, a 1280x800 screen, antialiasing on and high contrast off.
 */
package dgs.kiosks.sdk.ui.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class BaseGraphicsTheme implements GraphicsThemeIntf {

    public void paintBackground(Graphics2D g, String context) {
        g.setColor(Color.white);
        // Fills the whole screen size reported by this theme; the context argument is ignored.
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }

    public Color getTouchColor() {
        return Color.RED;
    }

    public boolean isAntialiasing() {
        return true;
    }

    public int getTimerInterval() {
        return 100;
    }

    /**
     * The aspect argument is ignored, so every aspect gets the same colour.
     */
    public Color getDefaultForeground(int colorAspect) {
        return Color.WHITE;
    }

    public Color getFocusColor() {
        // A pale pink made of full red with 0.8 green and blue.
        return new Color(1.0f, 0.8f, 0.8f);
    }

    public Color getDefaultBackground(int colorAspect) {
        return Color.DARK_GRAY;
    }

    public Font getDefaultFont(int fontAspect) {
        return new Font("Dialog", Font.PLAIN, 12);
    }

    public Font getMonospaceFont(int fontAspect) {
        return new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }

    public int getScreenWidth() {
        return 1280;
    }

    public int getScreenHeight() {
        return 800;
    }

    public boolean isHighContrast() {
        return false;
    }

}
