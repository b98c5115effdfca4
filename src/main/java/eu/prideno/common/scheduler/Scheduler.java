package eu.prideno.common.scheduler;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs jobs once at a given time on one daemon thread; a failing job is logged.
 */
public class Scheduler {
    /**
     * As a daemon thread, pending jobs do not keep the JVM alive. All jobs share this one thread,
     * so a slow job delays the ones after it.
     */
    private static final Timer TIMER = new Timer("Scheduler", true);

    public static void add(String name, DateTime when, Runnable job) {
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // An exception escaping run would end the Timer's thread and with it every later
                // job, so it is caught and logged here.
                try {
                    job.run();
                } catch (Exception ex) {
                    Log.error("Scheduled job \"" + name + "\" failed", ex);
                }
            }
        }, new Date(when.getTime()));
    }

    /** Runs the job once at the coming midnight. */
    public static void addNextMidnight(String name, Runnable job) {
        // Start of tomorrow in the system time zone. Called at 23:59, it gives midnight one minute
        // later.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        add(name, new DateTime(midnight), job);
    }
}
