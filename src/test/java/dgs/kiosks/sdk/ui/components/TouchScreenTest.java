/*
 * Checks TouchScreen page switching, page history and runtime scaling with pages that count their
 * shown and hidden calls. Switches are made both on the event thread and from the test thread, and
 * flush waits until the queued switches have run. After the switches, the checks cover the
 * selected page, removal of the left page, history depth, goBack and clearPageHistory.
 */
package dgs.kiosks.sdk.ui.components;

import static dgs.kiosks.sdk.ui.components.UiTestSupport.flush;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class TouchScreenTest {

    /**
     * The counters are updated by the shown and hidden callbacks, so each assert can tell how
     * often a page came and went.
     */
    static class CountingPage extends RaspuiPage {
        int shown;
        int hidden;
        final Button button = new Button();
        final JPanel panel = new JPanel();
        final Label label = new Label("in panel");

        /**
         * The bounds here are design sizes, which runtime use doubles.
         */
        CountingPage() {
            add(button);
            button.setBounds(10, 20, 100, 30);
            panel.setLayout(null);
            add(panel);
            panel.setBounds(100, 100, 200, 100);
            panel.add(label);
            label.setBounds(5, 5, 50, 20);
        }

        @Override
        protected void justShown() {
            shown++;
        }

        @Override
        protected void justHidden() {
            hidden++;
        }
    }

    @Test
    void navigatesThroughPagesAndHistory() throws Exception {
        TouchScreen screen = new TouchScreen();
        screen.setRuntimeUse(true);
        CountingPage start = new CountingPage();
        CountingPage second = new CountingPage();
        CountingPage third = new CountingPage();
        int[] embeddedShown = {0};
        // Only the second page counts embedded panel shows.
        second.setOnEmbeddedPanelShow(() -> embeddedShown[0]++);

        onEdt(() -> screen.switchToPage(start));
        // from another thread the call moves to the event thread
        screen.switchToPage(second);
        screen.switchToPage(third, Animation.getStepForwardAnimation());
        flush();

        // After three switches, start has been hidden once, and second has been shown and hidden
        // once.
        assertSame(third, screen.getSelectedPage());
        assertEquals(1, start.hidden);
        assertEquals(1, second.shown);
        assertEquals(1, second.hidden);
        assertEquals(1, embeddedShown[0]);
        // find goes up from a component to the screen that holds its page.
        assertSame(screen, TouchScreen.find(third.button));
        assertEquals(null, start.getParent());

        // the runtime doubles the half-size design bounds once, also inside panels, and activates
        // the components
        assertEquals(new Rectangle(20, 40, 200, 60), third.button.getBounds());
        assertEquals(new Rectangle(10, 10, 100, 40), third.label.getBounds());
        assertTrue(third.button.runtimeUse);
        assertTrue(third.label.runtimeUse);

        // Start and second are behind third, so two steps back are allowed but not three.
        assertTrue(screen.canGoBack(2));
        assertFalse(screen.canGoBack(3));
        // Going back two steps skips second and shows start again, and its bounds stay doubled
        // rather than doubling a second time.
        screen.goBack(2);
        flush();
        assertSame(start, screen.getSelectedPage());
        assertEquals(2, start.shown);
        assertEquals(1, third.hidden);
        assertEquals(new Rectangle(20, 40, 200, 60), start.button.getBounds());
        assertFalse(screen.canGoBack(1));

        // Both switches run in one event task; second's embedded panel fires again even though
        // second is left at once.
        onEdt(() -> {
            screen.switchToPage(second);
            screen.switchToPage(third);
        });
        assertEquals(2, embeddedShown[0]);
        screen.clearPageHistory();
        flush();
        assertFalse(screen.canGoBack(1));
        // With the history cleared, third stays selected, and a goBack(1) leaves it selected.
        assertSame(third, screen.getSelectedPage());
        onEdt(() -> screen.goBack(1));
        assertSame(third, screen.getSelectedPage());
        // Third was switched to twice, so the count of 3 comes from one more show after clearing
        // the history or after the refused goBack.
        assertEquals(3, third.shown);
    }

}
