package dgs.kiosks.sdk;

import dgs.kiosks.sdk.ui.components.GraphicsTheme;
import dgs.kiosks.sdk.ui.components.GraphicsThemeIntf;
import dgs.kiosks.sdk.ui.components.TouchScreen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The kiosk window. The constructor builds only the TouchScreen, so it also serves headless as
 * the design-time mock; start() opens the window and shows the first page.
 */
public class MainFrame
{
    private final TouchScreen touchScreen;
    private RaspuiApplication.DrawBackgroundIntf backgroundDraw;
    private JFrame frame;

    public MainFrame()
    {
        touchScreen = new TouchScreen()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                // A background drawer replaces the TouchScreen's own painting entirely. Super is
                // not called then, so the drawer must cover the whole area.
                if (backgroundDraw != null)
                    backgroundDraw.draw(g, this);
                else
                    super.paintComponent(g);
            }
        };
    }

    public TouchScreen getTouchScreen()
    {
        return touchScreen;
    }

    public void setBackgroundDraw(RaspuiApplication.DrawBackgroundIntf backgroundDraw)
    {
        // Takes effect at the next repaint; nothing here requests one.
        this.backgroundDraw = backgroundDraw;
    }

    /**
     * Runs on the event thread: a window of the theme's screen size, full screen unless in debug
     * mode, then reset() shows the start page (or the not-ready page).
     */
    public void start()
    {
        // The theme is read here, so it must be set before start().
        GraphicsThemeIntf theme = GraphicsTheme.getGraphicsThemeIntf();
        Dimension size = new Dimension(theme.getScreenWidth(), theme.getScreenHeight());

        frame = new JFrame("Kiosk");
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        touchScreen.setPreferredSize(size);
        frame.setContentPane(touchScreen);
        frame.setSize(size);
        frame.setLocation(0, 0);

        touchScreen.setRuntimeUse(true);
        // In debug mode the window keeps the theme's size at 0,0 instead of taking the whole
        // screen.
        if (!RaspuiApplication.isDebugMode())
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(frame);
        frame.setVisible(true);

        // Called after setVisible, so the first page appears in a shown window.
        RaspuiApplication.getApplication().reset();
    }
}
