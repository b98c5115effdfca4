package dgs.kiosks.sdk.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Runs code on the event dispatch thread, waits for queued events and taps components.
 */
public class UiTestSupport {

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        flush();
    }

    /**
     * Waits until the events queued so far (and those they queue) have run.
     */
    public static void flush() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public static void tap(Component c) throws Exception {
        onEdt(() -> {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * The visible Button inside c whose text is text.
     */
    public static Button button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof Button && child.isVisible() && text.equals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("No key " + text);
    }

    /**
     * Presses the keys of a keyboard one after another, as taps do.
     */
    public static void press(Container keyboard, String... keys) throws Exception {
        for (String key : keys) {
            onEdt(() -> button(keyboard, key).click());
        }
    }

}
