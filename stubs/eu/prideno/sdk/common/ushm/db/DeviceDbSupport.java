/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.ushm.db;

import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

/**
 * Creates the device tables and makes the connection the one DeviceDbConfig reads.
 * <ul>
 * <li>DeviceHub: a port or board (CommDevice = port name, Enabled).</li>
 * <li>Device: a driver on a hub; Type = the FQCN of the interface it serves (ChangeGiver, BillAcceptor,
 * BillRecycler, IntegratedGPIO), Implementation = the FQCN of the driver class.</li>
 * <li>CashContainer: a hopper, tube, recycler or box of a device. Value = denomination in minor units
 * (0 for a mixed box), Count and Sum = its content. Per-denomination parts of a box are named
 * "&lt;name&gt;.&lt;value&gt;" (e.g. "cashbox.200" next to "Cashbox").</li>
 * <li>CashFlow: one row per content change; Change = pieces, Value = sum in minor units (both signed),
 * Transaction and Service = the context at the time.</li>
 * </ul>
 */
public class DeviceDbSupport {

    public static void initialise(SdbClientConnection db, boolean withDevices, boolean withCash) throws IOException {
        if (withDevices) {
            db.expectTable("DeviceHub")
                    .expectField("Name")
                    .expectField("CommDevice")
                    .expectField("Enabled", RecordsetFieldType.BooleanField);
            db.expectTable("Device")
                    .expectReference("DeviceHub")
                    .expectField("Name")
                    .expectField("Type")
                    .expectField("Implementation");
        }
        if (withCash) {
            db.expectTable("CashContainer")
                    .expectReference("Device")
                    .expectField("Name")
                    .expectField("Description")
                    .expectField("Value", RecordsetFieldType.IntegerField)
                    .expectField("Currency")
                    .expectField("Count", RecordsetFieldType.IntegerField)
                    .expectField("Sum", RecordsetFieldType.IntegerField)
                    .expectField("Capacity", RecordsetFieldType.IntegerField)
                    .expectField("Priority", RecordsetFieldType.IntegerField)
                    .expectField("HardwareIndex", RecordsetFieldType.IntegerField)
                    .expectField("ReplacementZone")
                    .expectField("ReplacementCount", RecordsetFieldType.IntegerField);
            db.expectTable("CashFlow")
                    .expectReference("CashContainer")
                    .expectField("CashContainerName")
                    .expectField("Value", RecordsetFieldType.IntegerField)
                    .expectField("Change", RecordsetFieldType.IntegerField)
                    .expectReference("Transaction")
                    .expectReference("Service")
                    .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                    .expectIndex("Transaction")
                    .expectIndex("Service");
        }
        DeviceDbConfig.initialise(db);
    }
}
