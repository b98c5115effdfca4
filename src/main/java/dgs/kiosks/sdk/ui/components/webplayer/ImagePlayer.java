/*
 * Shows an image from the shared ImagePlayerResources list, scaled to fill the component inside a
 * one-pixel border drawn in the background color. On the first paint, and on each paint while no
 * image has been obtained, it asks for the image at the next index and then keeps it. useInRuntime
 * applies the theme's font and, when enabled, its colors once, unless an enclosing TouchScreen is
 * not in runtime use.
 */
package dgs.kiosks.sdk.ui.components.webplayer;

import dgs.kiosks.sdk.ui.components.ColorMath;
import dgs.kiosks.sdk.ui.components.GraphicsTheme;
import dgs.kiosks.sdk.ui.components.GraphicsThemeIntf;
import dgs.kiosks.sdk.ui.components.IRaspuiDesigntimeComponent;
import dgs.kiosks.sdk.ui.components.TouchScreen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImagePlayer extends JComponent implements IRaspuiDesigntimeComponent {

    boolean themeColors = true; // Theme colors are enabled by default

    public boolean isThemeColors() {
        return themeColors;
    }

    public void setThemeColors(boolean themeColors) {
        this.themeColors = themeColors;
        repaint();
    }

    /**
     * Index passed to the theme's default foreground and background lookups in attachTheme.
     */
    int themeColorAspect = 0;

    public int getThemeColorAspect() {
        return themeColorAspect;
    }

    /**
     * Only stored and repainted; the colors change only when attachTheme runs, which useInRuntime
     * does once.
     */
    public void setThemeColorAspect(int themeColorAspect) {
        this.themeColorAspect = themeColorAspect;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Chosen lazily during painting so images added to the resources after construction can
        // still be picked up.
        checkImage();

        // -- draw the image scaled into the area inside the border
        if (selectedImage != null)
            g.drawImage(selectedImage, 1, 1, getWidth() - 2, getHeight() - 2, this);

        // -- border in the background color
        g.setColor(getBackground());
        // Drawn after the image so the outline sits on top of the one-pixel inset left around it.
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    // -- background is always semi-transparent
    @Override
    public void setBackground(Color bg) {
        super.setBackground(ColorMath.replaceAlpha(bg, 50));
    }

    /**
     * When GraphicsTheme returns no interface nothing changes; otherwise the font always comes
     * from theme index 0 and colors only when themeColors is on.
     */
    protected void attachTheme() {
        GraphicsThemeIntf gt = GraphicsTheme.getGraphicsThemeIntf();
        if (gt != null) {
            setFont(gt.getDefaultFont(0));
            if (isThemeColors()) {
                setForeground(gt.getDefaultForeground(themeColorAspect));
                setBackground(gt.getDefaultBackground(themeColorAspect));
            }
        }
    }

    boolean runtimeUse = false;

    @Override
    public void useInRuntime() {
        TouchScreen touchScreen = TouchScreen.find(this);
        // Resources are disabled - not in runtime:
        if (touchScreen != null && !touchScreen.isRuntimeUse()) return;

        // If already in runtime - do not continue:
        if (runtimeUse) return;
        // Set before attachTheme so repeated calls do not reapply the theme; with no enclosing
        // TouchScreen the theme is still attached.
        runtimeUse = true;
        attachTheme();
    }

    BufferedImage selectedImage = null;  // current image
    int imageIndex = 0;            // image index

    private void checkImage() {
        // Post-increment: the first lookup uses index 0, and while the list is empty the index
        // still advances on every paint, so the first image found is at that count modulo the list
        // size.
        if (selectedImage == null) selectedImage = ImagePlayerResources.get(imageIndex++);
    }

}
