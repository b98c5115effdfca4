package eu.prideno.wwwsrv;

/**
 * Design-mode overlay of a page's data dictionary.
 * Only what compiling GxProcessor needs is here; the overlay comes with the Gx page step.
 */
public class DebugDataOverlay {

    public static void process(BaseHttpExchange he, DataValues data) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
