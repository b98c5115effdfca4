/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.ushm.db;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

/**
 * A CashContainer row. Every change of its content is written to the row and logged as a CashFlow
 * row with the current transaction and service (the static context).
 */
public class CashContainer {

    private static final Object LOCK = new Object();
    private static Long transactionContext;
    private static Long serviceContext;

    private final String cashContainerId;
    private final Device device;
    private final String name;
    private final String description;
    private final int value;
    private final String currency;
    private final int capacity;
    private final int priority;
    private final int hardwareIndex;
    private final String replacementZone;
    private final int replacementCount;
    private int count;
    private int sum;

    CashContainer(Record record, Device device) {
        this.cashContainerId = record.getValue("CashContainerId");
        this.device = device;
        this.name = record.getValue("Name");
        this.description = record.getValue("Description");
        this.value = record.getInteger("Value");
        this.currency = record.getValue("Currency");
        this.count = record.getInteger("Count");
        this.sum = record.getInteger("Sum");
        this.capacity = record.getInteger("Capacity");
        this.priority = record.getInteger("Priority");
        this.hardwareIndex = record.getInteger("HardwareIndex");
        String zone = record.getValue("ReplacementZone");
        this.replacementZone = zone == null || zone.isEmpty() ? null : zone;
        this.replacementCount = record.getInteger("ReplacementCount");
    }

    CashContainer(CashContainer other) {
        this.cashContainerId = other.cashContainerId;
        this.device = other.device;
        this.name = other.name;
        this.description = other.description;
        this.value = other.value;
        this.currency = other.currency;
        this.count = other.count;
        this.sum = other.sum;
        this.capacity = other.capacity;
        this.priority = other.priority;
        this.hardwareIndex = other.hardwareIndex;
        this.replacementZone = other.replacementZone;
        this.replacementCount = other.replacementCount;
    }

    // CONTEXT written into CashFlow rows

    public static void setTransactionContext(long transactionId) {
        transactionContext = transactionId;
    }

    public static void setServiceContext(long serviceId) {
        serviceContext = serviceId;
    }

    public static void setContext(Long transactionId, Long serviceId) {
        transactionContext = transactionId;
        serviceContext = serviceId;
    }

    public static void resetContext() {
        setContext(null, null);
    }

    // CONTENT

    public void increaseState(int count, int sum) throws IOException {
        change(null, count, sum);
    }

    public void decreaseState(int count, int sum) throws IOException {
        change(null, -count, -sum);
    }

    /**
     * Sets the count (after a refill or replacement); the sum follows the denomination, and a mixed
     * box keeps its sum unless emptied. Also logged as a CashReplace row.
     */
    public void setState(int count) throws IOException {
        change(count, 0, 0);
    }

    public void empty() throws IOException {
        setState(0);
    }

    /**
     * Applies the change to the stored row (read fresh, so other instances of this container are
     * taken into account) and logs it.
     */
    private void change(Integer newCount, int countChange, int sumChange) throws IOException {
        synchronized (LOCK) {
            SdbClientConnection db = DeviceDbConfig.getDb();
            Recordset row = db.select("CashContainer", cashContainerId);
            if (row.eof()) {
                throw new IOException("Cash container " + cashContainerId + " (" + name + ") not found");
            }
            count = row.getInteger("Count");
            sum = row.getInteger("Sum");
            if (newCount != null) {
                countChange = newCount - count;
                sumChange = value > 0 ? newCount * value - sum : (newCount == 0 ? -sum : 0);
            }
            count += countChange;
            sum += sumChange;
            db.update("CashContainer", cashContainerId)
                    .addValue("Count", count)
                    .addValue("Sum", sum)
                    .execute();
            if (countChange != 0 || sumChange != 0) {
                db.insert("CashFlow")
                        .addValue("CashContainer", cashContainerId)
                        .addValue("CashContainerName", name)
                        .addValue("Value", sumChange)
                        .addValue("Change", countChange)
                        .addValue("Transaction", transactionContext)
                        .addValue("Service", serviceContext)
                        .execute();
            }
            if (newCount != null) {
                db.insert("CashReplace")
                        .addValue("Name", name)
                        .addValue("Zone", replacementZone)
                        .addValue("ContainerId", cashContainerId)
                        .addValue("NewCount", count)
                        .execute();
            }
        }
        Log.info("Cash container " + name + ": " + (countChange >= 0 ? "+" : "") + countChange + " -> " + count + " pcs, " + sum);
    }

    // PROPERTIES

    public String getCashContainerId() {
        return cashContainerId;
    }

    public Device getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return denomination in minor units; 0 for a mixed box
     */
    public int getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    public int getCount() {
        return count;
    }

    public int getSum() {
        return sum;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getPriority() {
        return priority;
    }

    public int getHardwareIndex() {
        return hardwareIndex;
    }

    /**
     * @return the zone it is replaced with (e.g. "Cashbox", "Hopper1x"), or null if not replaceable
     */
    public String getReplacementZone() {
        return replacementZone;
    }

    /**
     * @return pieces in a fresh replacement container
     */
    public int getReplacementCount() {
        return replacementCount;
    }

    public int compareToName(CashContainer other) {
        return name.compareToIgnoreCase(other.name);
    }

    /**
     * Equal by id (and kind), so a container stays the same map key after the configuration is read again.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && cashContainerId.equals(((CashContainer) obj).cashContainerId);
    }

    @Override
    public int hashCode() {
        return cashContainerId.hashCode();
    }

    @Override
    public String toString() {
        return name + " [" + cashContainerId + "] value " + value + ": " + getCount() + " pcs, " + getSum();
    }
}
