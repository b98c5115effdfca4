package dgs.kiosks.sdk.ui.testable;

import eu.prideno.common.logging.Log;

import java.awt.Component;

/**
 * Records the taps on testable components for the debug log.
 */
public class RaspuiActionBuffer {

    public static void click(Component source, int x, int y) {
        // An unnamed component is logged by its simple class name, which is empty for an anonymous
        // class.
        String name = source.getName() != null ? source.getName() : source.getClass().getSimpleName();
        Log.debug("Tap on " + name + " at " + x + "," + y);
    }

}
