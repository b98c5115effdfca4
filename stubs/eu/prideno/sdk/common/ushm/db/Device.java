/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.ushm.db;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Record;
import eu.prideno.sdk.common.HardwareDevice;

/**
 * A Device row: one driver on a hub.
 */
public class Device {

    private final int deviceId;
    private final DeviceHub deviceHub;
    private final String name;
    private final String type;
    private final String implementation;

    Device(Record record, DeviceHub deviceHub) {
        this.deviceId = record.getInteger("DeviceId");
        this.deviceHub = deviceHub;
        this.name = record.getValue("Name");
        this.type = record.getValue("Type");
        this.implementation = record.getValue("Implementation");
    }

    public int getDeviceId() {
        return deviceId;
    }

    public DeviceHub getDeviceHub() {
        return deviceHub;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the FQCN of the device interface this row serves
     */
    public String getType() {
        return type;
    }

    /**
     * @return the driver class named in Implementation, or null when none is named or it cannot be loaded
     */
    public Class<? extends HardwareDevice> getImplementation() {
        if (implementation == null || implementation.isBlank()) {
            return null;
        }
        try {
            return Class.forName(implementation.trim()).asSubclass(HardwareDevice.class);
        } catch (ClassNotFoundException | ClassCastException ex) {
            Log.error("Device " + deviceId + ": no driver class " + implementation);
            return null;
        }
    }

    @Override
    public String toString() {
        return "Device " + deviceId + " " + name + " " + type;
    }
}
