package dgs.kiosks.sdk.kioskapp;

import eu.prideno.common.logging.Log;

import java.awt.EventQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One daemon thread for the application's periodic tasks. A failing run is logged and the
 * schedule goes on.
 */
public class KioskApplicationTimer {

    /**
     * There is one thread, so tasks never overlap and a slow task delays the others. The daemon
     * flag lets the JVM exit with tasks pending.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "KioskApplicationTimer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * onEventQueue runs each execution of the task on the event dispatch thread.
     */
    public static ScheduledFuture<?> scheduleAtFixedRate(boolean onEventQueue, Runnable task, long initialDelay, long period, TimeUnit unit) {
        // Without the catch, a throwing task would end its schedule on the executor. An Error is
        // not caught.
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Exception ex) {
                Log.error("Error in a scheduled application task", ex);
            }
        };
        // With onEventQueue the timer thread only posts, so slow runs pile up on the event thread
        // rather than being skipped.
        return executor.scheduleAtFixedRate(onEventQueue ? () -> EventQueue.invokeLater(guarded) : guarded, initialDelay, period, unit);
    }
}
