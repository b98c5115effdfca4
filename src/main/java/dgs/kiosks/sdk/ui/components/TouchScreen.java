package dgs.kiosks.sdk.ui.components;

import dgs.kiosks.sdk.ui.components.hints.HintDispatch;
import dgs.kiosks.sdk.ui.components.hints.IRaspuiHintedPage;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The screen that shows one page at a time, keeps the page history and the floating hint.
 * Navigation may be called from any thread; it runs on the event dispatch thread.
 */
public class TouchScreen extends JComponent {

    /**
     * Start pages are pushed again on every reset, so old entries are dropped past this size.
     */
    static final int HISTORY_LIMIT = 32;

    /**
     * Guarded by synchronized(history), because canGoBack may run on any thread while changes run
     * on the EDT.
     */
    private final LinkedList<RaspuiPage> history = new LinkedList<>();

    /**
     * Volatile, so getSelectedPage on other threads sees the page set on the EDT.
     */
    private volatile RaspuiPage selectedPage;

    private boolean runtimeUse = false;

    private final HintDispatch hintDispatch = new HintDispatch();

    private final List<RedrawTimerListener> redrawTimerListeners = new ArrayList<>();

    private final Timer redrawTimer;

    public TouchScreen() {
        setLayout(null);
        hintDispatch.install(this);
        redrawTimerListeners.add(hintDispatch);
        // The Swing Timer fires on the EDT, and its interval is read from the theme only once
        // here.
        redrawTimer = new Timer(GraphicsTheme.getGraphicsThemeIntf().getTimerInterval(), e -> {
            for (RedrawTimerListener l : redrawTimerListeners) {
                if (l.isDrawable()) {
                    l.redrawOnTimer();
                }
            }
        });
    }

    /**
     * The nearest TouchScreen ancestor of c, or null.
     */
    public static TouchScreen find(Component c) {
        while (c != null && !(c instanceof TouchScreen)) {
            c = c.getParent();
        }
        return (TouchScreen) c;
    }

    public boolean isRuntimeUse() {
        return runtimeUse;
    }

    public void setRuntimeUse(boolean runtimeUse) {
        this.runtimeUse = runtimeUse;
        if (runtimeUse) {
            // Redraw ticks run only while in runtime.
            redrawTimer.start();
        } else {
            redrawTimer.stop();
        }
    }

    public RaspuiPage getSelectedPage() {
        return selectedPage;
    }

    public void switchToPage(RaspuiPage page) {
        switchToPage(page, null);
    }

    public void switchToPage(RaspuiPage page, Animation animation) {
        if (!EventQueue.isDispatchThread()) {
            // The call is re-posted to the EDT and returns before the page has changed.
            EventQueue.invokeLater(() -> switchToPage(page, animation));
            return;
        }
        synchronized (history) {
            // The same page may be pushed repeatedly, because entries are not deduplicated.
            history.addLast(page);
            // The 33rd push drops the oldest entry.
            while (history.size() > HISTORY_LIMIT) {
                history.removeFirst();
            }
        }
        show(page, animation);
    }

    /**
     * Shows the page that was current steps pages ago (the same instance); the first page of the
     * history is kept.
     */
    public void goBack(int steps) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> goBack(steps));
            return;
        }
        RaspuiPage page;
        synchronized (history) {
            // This stops at one entry. For example, [A,B,C] with goBack(5) leaves [A] and shows A,
            // and steps of 0 or less re-show the current page.
            for (int i = 0; i < steps && history.size() > 1; i++) {
                history.removeLast();
            }
            page = history.peekLast();
        }
        // Null only when the history is empty.
        if (page != null) {
            show(page, null);
        }
    }

    public boolean canGoBack(int steps) {
        synchronized (history) {
            // Matches goBack keeping the first entry: [A,B] gives true for steps 1 and false for
            // steps 2.
            return history.size() > steps;
        }
    }

    /**
     * Drops every history entry but the current page.
     */
    public void clearPageHistory() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(this::clearPageHistory);
            return;
        }
        synchronized (history) {
            // The last entry is the current page, and it is the one kept.
            while (history.size() > 1) {
                history.removeFirst();
            }
        }
    }

    private void show(RaspuiPage page, Animation animation) {
        RaspuiPage old = selectedPage;
        FocusControl focusControl = FocusControl.getFocusControl(null);
        if (old != null) {
            old.justHidden();
            if (old.onEmbeddedPanelHide != null) {
                old.onEmbeddedPanelHide.run();
            }
            // Focus is cleared only when a page was shown before.
            focusControl.clearFocus();
        }
        // Selected before it is added, so the page counts as visible when it is first painted.
        selectedPage = page;
        // Re-adding an existing child moves it rather than duplicating it.
        add(page);
        page.setBounds(0, 0, page.getWidth(), page.getHeight());
        // Skipped when re-showing the same page, because it would remove the page just added.
        if (old != null && old != page) {
            remove(old);
        }
        // A page goes live only on its first show, and later shows skip this step.
        page.useInRuntime(true);
        page.registerFocusables(page, focusControl);
        hintDispatch.setPage(page, page instanceof IRaspuiHintedPage ? (IRaspuiHintedPage) page : null);
        // Swing paints the last child first, so the page goes to the back, under the hint.
        setComponentZOrder(page, getComponentCount() - 1);
        if (animation != null) {
            // old is null on the first show.
            animation.start(old, page);
            animation.layout();
            animation.frame();
        }
        validate();
        repaint();
        // justShown runs after validate and repaint, then the show callback runs, mirroring
        // justHidden before the hide callback.
        page.justShown();
        if (page.onEmbeddedPanelShow != null) {
            page.onEmbeddedPanelShow.run();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        GraphicsThemeIntf gt = GraphicsTheme.getGraphicsThemeIntf();
        Graphics2D g2d = (Graphics2D) g;
        if (gt.isAntialiasing()) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        gt.paintBackground(g2d, "TouchScreen");
    }

}
