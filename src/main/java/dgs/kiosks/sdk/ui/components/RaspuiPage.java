package dgs.kiosks.sdk.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A full-screen page shown by the TouchScreen. Components are placed at absolute bounds, designed
 * at half the screen size; going live doubles those bounds once.
 */
public class RaspuiPage extends JComponent {

    /**
     * Pages are designed in a half-size box (640x512 of a 1280x1024 screen), read by
     * ComponentHelper.isDesignTimeHalfSize.
     */
    boolean designTimeHalfSize = true;

    boolean runtimeUse = false;

    Runnable onEmbeddedPanelShow;

    Runnable onEmbeddedPanelHide;

    public RaspuiPage() {
        // With no layout, children keep their absolute bounds, which scaleBounds relies on.
        setLayout(null);
        Dimension d = createDimension();
        setSize(d);
        // The size is fixed from the theme at construction, and later theme changes do not resize
        // the page.
        setPreferredSize(d);
    }

    protected Dimension createDimension() {
        GraphicsThemeIntf gt = GraphicsTheme.getGraphicsThemeIntf();
        return new Dimension(gt.getScreenWidth(), gt.getScreenHeight());
    }

    protected void justShown() {
    }

    protected void justHidden() {
    }

    public void setOnEmbeddedPanelShow(Runnable onEmbeddedPanelShow) {
        this.onEmbeddedPanelShow = onEmbeddedPanelShow;
    }

    public void setOnEmbeddedPanelHide(Runnable onEmbeddedPanelHide) {
        this.onEmbeddedPanelHide = onEmbeddedPanelHide;
    }

    /**
     * Once per page, and only when its TouchScreen (if any) is in runtime: doubles the half-size
     * design bounds, then switches every design-time component to runtime, also inside panels.
     */
    public void useInRuntime(boolean runtime) {
        TouchScreen touchScreen = TouchScreen.find(this);
        // A false argument does nothing, so a page is never switched back to design mode.
        if (!runtime || runtimeUse || (touchScreen != null && !touchScreen.isRuntimeUse())) {
            return;
        }
        // The flag prevents a second doubling. For example, (10,20) at 100x30 becomes (20,40) at
        // 200x60 only once.
        runtimeUse = true;
        if (designTimeHalfSize) {
            // Only the children are scaled, because the page is already screen-sized from
            // createDimension.
            scaleBounds(this);
        }
        useInRuntime(this);
    }

    private static void scaleBounds(Container parent) {
        for (Component c : parent.getComponents()) {
            c.setBounds(c.getX() * 2, c.getY() * 2, c.getWidth() * 2, c.getHeight() * 2);
            // Children placed by a layout manager follow their parent's new size.
            if (c instanceof Container && ((Container) c).getLayout() == null) {
                scaleBounds((Container) c);
            }
        }
    }

    private static void useInRuntime(Container parent) {
        for (Component c : parent.getComponents()) {
            // Every Container is walked parent first, so components inside any nested container
            // are reached.
            if (c instanceof IRaspuiDesigntimeComponent) {
                ((IRaspuiDesigntimeComponent) c).useInRuntime();
            }
            if (c instanceof Container) {
                useInRuntime((Container) c);
            }
        }
    }

    /**
     * Registers every focus client of the page with the focus control, also inside panels.
     */
    void registerFocusables(Container parent, FocusControl focusControl) {
        // This runs on every show of the page, unlike useInRuntime, which acts only once.
        for (Component c : parent.getComponents()) {
            if (c instanceof IRaspuiFocusClient) {
                focusControl.registerFocusable((IRaspuiFocusClient) c);
            }
            if (c instanceof Container) {
                registerFocusables((Container) c, focusControl);
            }
        }
    }

}
