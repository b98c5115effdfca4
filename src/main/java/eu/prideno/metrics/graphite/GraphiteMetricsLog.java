/*
 * Static entry point that aggregates metrics per name into one-minute slots and ships them to
 * carbon. The add methods prefix the name where needed and fold the value into that name's
 * GraphiteMetricsBuffer under the BUFFERS lock. After start, a single scheduled thread runs
 * process. Each run does four things: it adds offline-heartbeat lines, drains finished slots,
 * sends any cached files and then the new batch, and saves the batch to a disk file when sending
 * fails. setConnection must be called before the first run, otherwise mc.send throws inside
 * sendCache and every batch goes to disk.
 */
package eu.prideno.metrics.graphite;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.common.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Aggregates values per datapoint into time slots and periodically sends finished slots to carbon,
 * caching them on disk while carbon is unreachable.
 */
public class GraphiteMetricsLog {

    private static final long TIME_SLOT_SIZE_SECONDS = 60;

    /**
     * One thread means process never overlaps itself, so slToSend, lastSlotOffline and
     * cachedContent are touched by only that thread.
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();

    /**
     * Maps the full datapoint name to its buffer; it is read and written only inside synchronized
     * (BUFFERS).
     */
    private static final TreeMap<String, GraphiteMetricsBuffer> BUFFERS = new TreeMap<>();

    private static final File METRICS_DIR = new File("Metrics");
    private static final String METRIC_CACHE_FILE_EXTENSION = ".mcache";

    private static GraphiteMetricsConnection mc;
    /**
     * These defaults stay in effect until start replaces them.
     */
    private static String machinePrefix = "dgs.dev.unset.";
    private static String servicePrefix = "unset.";

    static boolean debug = false;

    public static void setConnection(GraphiteMetricsConnection mc) {
        GraphiteMetricsLog.mc = mc;
    }

    private static void setPrefix(String machinePrefix, String servicePrefix) {
        GraphiteMetricsLog.machinePrefix = StringUtils.ensureEndsWith(machinePrefix, ".");
        GraphiteMetricsLog.servicePrefix = StringUtils.ensureEndsWith(servicePrefix, ".");
    }

    private static boolean started = false;

    public static void start(String machinePrefix, String servicePrefix) {

        // Only the first call counts; prefixes passed to later calls are ignored.
        if (started) return;
        started = true;

        setPrefix(machinePrefix, servicePrefix);

        // Runs 45 s after the previous run finishes, which is shorter than a slot, so a closed
        // minute is usually flushed by the next run.
        EXECUTOR_SERVICE.scheduleWithFixedDelay(GraphiteMetricsLog::process, 45, 45, TimeUnit.SECONDS);

    }

    static long carbonNow() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Rounds down to the start of the minute: 125 s becomes 120 s.
     */
    static long carbonSlotNow() {

        long time = System.currentTimeMillis() / 1000;
        time /= TIME_SLOT_SIZE_SECONDS;
        time *= TIME_SLOT_SIZE_SECONDS;

        return time;

    }

    public static void addAverage(String name, long value) {

        // The service prefix is prepended here; the NoSvc variants use the name as given.
        name = servicePrefix + name;

        long slot = carbonSlotNow();

        synchronized (BUFFERS) {

            GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
            buffer.addAverage(value, slot);

        }

    }

    public static void addAverageNoSvc(String name, long value){

        long slot = carbonSlotNow();

        synchronized (BUFFERS) {

            GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
            buffer.addAverage(value, slot);

        }

    }

    public static void addMax(String name, long value) {

        name = servicePrefix + name;

        long slot = carbonSlotNow();

        synchronized (BUFFERS) {

            GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
            buffer.addMax(value, slot);

        }

    }

    public static void addMaxNoSvc(String name, long value){

        long slot = carbonSlotNow();

        synchronized (BUFFERS) {

            GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
            buffer.addMax(value, slot);

        }

    }

    public static void addSum(String name, long value) {

        name = servicePrefix + name;

        long slot = carbonSlotNow();

        synchronized (BUFFERS) {

            GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
            buffer.addSum(value, slot);

        }

    }

    public static void addSumNoSvc(String name, long value){

        long slot = carbonSlotNow();

        synchronized (BUFFERS) {

            GraphiteMetricsBuffer buffer = getBufferForDatapoint(name);
            buffer.addSum(value, slot);

        }

    }

    private static GraphiteMetricsBuffer getBufferForDatapoint(String name) {

        GraphiteMetricsBuffer buffer = BUFFERS.get(name);
        if (buffer == null) {

            buffer = new GraphiteMetricsBuffer(name);
            BUFFERS.put(name, buffer);

        }

        return buffer;

    }

    /**
     * Only the name is sanitized; the machine prefix is added afterwards unchanged. Example:
     * "a.b." with name "svc.cpu", 42 and 120 gives "a.b.svc.cpu 42 120".
     */
    static String getLogLine(String name, long value, long carbonTime) {

        name = StringUtils.sanitizeToAlfanumeric(name, '-', '.');
        return machinePrefix + name + " " + value + " " + carbonTime;

    }

    /**
     * Kept across runs when a batch can be neither sent nor saved, so later runs append to it and
     * nothing is lost.
     */
    static StringList slToSend = null;
    /**
     * Starts at the slot current at class load. With lastSlotOffline 120 and nowSlot 300, the loop
     * adds offline lines for 120, 180 and 240 and leaves lastSlotOffline at 300.
     */
    static long lastSlotOffline = carbonSlotNow();
    /**
     * Starts true so cache files left by an earlier process are sent on the first run.
     */
    static boolean cachedContent = true;

    private static void process() {

        if (slToSend == null) {
            slToSend = new StringList();
        }

        long nowSlot = carbonSlotNow();

        while (lastSlotOffline < nowSlot) {
            slToSend.add(GraphiteMetricsLog.getLogLine(servicePrefix + "heartbeat.offline", 60, lastSlotOffline));
            lastSlotOffline += TIME_SLOT_SIZE_SECONDS;
        }

        synchronized (BUFFERS) {
            // carbonSlotNow is evaluated per buffer, so every slot before the current minute is
            // drained.
            BUFFERS.forEach((name, buffer) -> buffer.applyBefore(slToSend, carbonSlotNow()));
        }

        boolean healthy = true;

        if (cachedContent) {
            healthy = sendCacheFiles();
            cachedContent = false;
        }

        // If cached files could not be sent, the new batch is not sent either and goes straight to
        // disk.
        if (!healthy || !sendCache(slToSend)) {

            cachedContent = true;

            if (!saveCache(slToSend)) {
                // Returning here keeps slToSend for the next run.
                return;
            }

        }

        slToSend = null;

    }

    private static boolean sendCacheFiles() {

        try {

            if (!METRICS_DIR.exists()) {
                METRICS_DIR.mkdirs();
            }

            // A folder that cannot be listed counts as a failed send, so the metrics are kept and
            // the scheduled task goes on.
            File[] files = METRICS_DIR.listFiles((file) -> file.getName().endsWith(METRIC_CACHE_FILE_EXTENSION));
            if (files == null) {
                throw new IOException("Cannot list \"" + METRICS_DIR + "\"");
            }

            // Each file is deleted once its contents have been sent; a failed send keeps it for a later pass.
            for (File file : files) {

                StringList list = new StringList();
                list.loadFromFile(file);

                if (!sendCache(list)) {
                    return false;
                }

                file.delete();

                if (debug) Log.debug(Log.GREEN + "Sent and deleted \"" + file + "\"" + Log.RESET);

            }

            return true;

        }
        catch (IOException ex) {
            Log.warning("Error while sending cached metrics data", ex);
            return false;
        }

    }

    private static boolean sendCache(StringList values) {

        try {

            // Sending stops at the first failure and the caller keeps the whole list, so lines
            // sent before the failure are sent again on a later pass.
            Iterator<String> iterator = values.iterator();

            while (iterator.hasNext()) {

                if (!mc.send(iterator.next())) {
                    return false;
                }

            }

            // An online heartbeat follows each fully sent list, so each cache file and each batch
            // adds one.
            long carbonSlotNow = carbonSlotNow();
            return mc.send(GraphiteMetricsLog.getLogLine(servicePrefix + "heartbeat.online", 60, carbonSlotNow));

        }
        catch (Exception ex) {

            Log.warning("Metrics cache could not be send to carbon", ex);
            return false;

        }

    }

    private static boolean saveCache(StringList values) {

        // An empty list needs no file and counts as saved.
        if (values.isEmpty()) {
            return true;
        }

        try {

            METRICS_DIR.mkdirs();

            // The file name is the current millisecond time plus ".mcache", the extension
            // sendCacheFiles looks for.
            File cache = new File(METRICS_DIR, "" + System.currentTimeMillis() + METRIC_CACHE_FILE_EXTENSION);
            values.saveToFile(cache);

            if (debug) Log.debug(Log.GREEN + "Saving cache to disk for future restoring into \"" + cache + "\"" + Log.RESET);

            return true;

        }
        catch (Exception ex) {

            Log.warning("Metrics cache could not be saved to disk", ex);
            return false;

        }

    }

    /**
     * Demo loop that sends random load and count values every second with debug output on.
     */
    public static void main(String[] args) {

        debug = true;

        setConnection(new GraphiteMetricsConnection("carbon-1.example", 2003));
        start("dgs.dev.gml", "cmp-test-7");

        while (true) {

            addAverage("cpu.load", ThreadLocalRandom.current().nextInt(100));
            addSum("trx.count", ThreadLocalRandom.current().nextInt(100));

            ThreadUtils.sleep(1000);

        }

    }

}
