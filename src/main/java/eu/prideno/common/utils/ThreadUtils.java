package eu.prideno.common.utils;

public class ThreadUtils {

    /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restoring the flag lets the caller and later blocking calls see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
