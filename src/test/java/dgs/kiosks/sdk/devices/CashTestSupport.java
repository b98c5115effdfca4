/*
 * Tests call startDatabase first, then device for each emulated driver and container for its
 * contents. Payout records the listener callbacks and exposes the final result through await.
 * count reads a container back from the database, and waitFor polls until a condition holds. Every
 * helper uses the one database that startDatabase installs, so the order of calls matters.
 */
package dgs.kiosks.sdk.devices;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.kioskapp.KioskApplicationDatabaseSchema;
import dgs.kiosks.sdk.paystation.PaystationDatabaseSchema;

import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import eu.prideno.db.DB;
import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.cash.DispenseCount;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A kiosk database of its own with the paystation schema, DeviceHub/Device rows naming the emulated
 * drivers, and their cash containers. The cash devices are static, so a class using this runs in a
 * JVM of its own (tag "devices").
 */
public class CashTestSupport {

    /**
     * Drops any leftover database of that name so each run starts empty. Runs the kiosk schema,
     * then the paystation schema, then gives the same DB to RaspuiApplication.
     */
    public static void startDatabase(String name) throws Exception {
        SdbManagementSystem pg = SdbManagementSystem.Postgres;
        TestDatabases.drop(name);
        DB.startDatabase(name, pg, KioskApplicationDatabaseSchema.class);
        DB.runSchema(PaystationDatabaseSchema.class);
        RaspuiApplication.replaceDb(DB.getDB());
    }

    /**
     * A hub and a device on it serving type through driver.
     *
     * @return the device id
     */
    public static int device(Class<?> type, Class<?> driver, boolean enabled) throws IOException {
        // Each device gets its own hub, named after the driver's simple name; the enabled flag is
        // stored on the hub, not the device.
        long hub = DB.getDB().insert("DeviceHub").addValue("Name", driver.getSimpleName()).addValue("CommDevice", "emulated")
                .addValue("Enabled", enabled).executeAndGetId();
        // The generated id comes back as a long and is narrowed to int for the callers.
        return (int) DB.getDB().insert("Device").addValue("DeviceHub", hub).addValue("Name", driver.getSimpleName())
                .addValue("Type", type.getName()).addValue("Implementation", driver.getName()).executeAndGetId();
    }

    public static void container(int device, String name, int value, int count, int priority) throws IOException {
        // Sum is derived as count times value: 10 pieces of 500 store Sum 5000. Currency is always
        // PLN, and capacity, hardware index and replacement count are always 0.
        DB.getDB().insert("CashContainer").addValue("Device", device).addValue("Name", name).addValue("Value", value)
                .addValue("Currency", "PLN").addValue("Count", count).addValue("Sum", count * value).addValue("Capacity", 0)
                .addValue("Priority", priority).addValue("HardwareIndex", 0).addValue("ReplacementCount", 0).execute();
    }

    /**
     * @return Count of the named container as stored
     */
    public static int count(String name) throws IOException {
        // The row is found by Name alone, so the helper relies on container names being distinct.
        return DB.getDB().select("CashContainer", "Name", name).getInteger("Count");
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds and the condition is polled every 50 ms. If the condition
        // already holds, the method returns at once without sleeping.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Records the payout callbacks; the future completes with the by-value or by-count result.
     */
    public static class Payout implements CashPayoutListener {
        /**
         * A copy-on-write list lets the test read the pieces while callbacks are still appending.
         */
        public final List<String> pieces = new CopyOnWriteArrayList<>();
        final CompletableFuture<String> done = new CompletableFuture<>();

        @Override
        public void payoutComplete(int requested, int remaining) {
            // The by-value result reads as requested/remaining, e.g. 1500 requested with 0 left
            // gives "1500/0". Only the first completion is kept by the future.
            done.complete(requested + "/" + remaining);
        }

        @Override
        public void billDispensed(int index, String container, int value, Currency currency) {
            // A bill piece reads as container and value, e.g. "B1 500".
            pieces.add(container + " " + value);
        }

        @Override
        public void coinDispensed(int index, String container, int value, int count, Currency currency) {
            // A coin piece also carries its count, e.g. "C2 100x3".
            pieces.add(container + " " + value + "x" + count);
        }

        @Override
        public void payoutComplete(Map<String, DispenseCount> values) {
            StringBuilder text = new StringBuilder();
            // Sorting by key makes the text independent of map order: {C2: 3, B1: 1} gives "B1=1
            // C2=3".
            values.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(e -> text.append(e.getKey()).append('=').append(e.getValue().getDispensed()).append(' '));
            done.complete(text.toString().trim());
        }

        public String await() throws Exception {
            // Throws TimeoutException if no result arrives within 15 seconds.
            return done.get(15, TimeUnit.SECONDS);
        }
    }
}
