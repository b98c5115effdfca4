package dgs.kiosks.sdk.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Runs code on the event dispatch thread, waits for queued events, finds and taps components.
 */
public class UiTestSupport {

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        // The flush lets events queued by r run before the caller checks anything.
        flush();
    }

    /**
     * Waits until the events queued so far (and those they queue) have run.
     */
    public static void flush() throws Exception {
        // Each empty invokeAndWait waits for everything queued before it, so three of them also
        // cover events queued two levels deeper, but no deeper chain.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public static void tap(Component c) throws Exception {
        onEdt(() -> {
            long now = System.currentTimeMillis();
            // A press and release at (5, 5) with the left button make one tap. Dispatching
            // directly means the component need not be showing on screen.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * The visible Button inside c whose text is text.
     */
    public static Button button(Container c, String text) {
        // Only direct children are searched, not nested ones.
        for (Component child : c.getComponents()) {
            if (child instanceof Button && child.isVisible() && text.equals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("No key " + text);
    }

    /**
     * Every component of that type inside in (at any depth) that which accepts, in tree order.
     */
    public static <T extends Component> List<T> all(Container in, Class<T> type, Predicate<T> which) {
        List<T> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            // The search goes into every container, matching ones included, so a parent comes
            // before its children.
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, which));
            }
        }
        return found;
    }

    /**
     * Presses the keys of a keyboard one after another, as taps do.
     */
    public static void press(Container keyboard, String... keys) throws Exception {
        for (String key : keys) {
            // Each key gets its own onEdt, so one key's events finish before the next key is
            // pressed.
            onEdt(() -> button(keyboard, key).click());
        }
    }

}
