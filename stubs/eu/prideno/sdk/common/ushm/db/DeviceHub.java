/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.ushm.db;

import eu.prideno.common.sdb.Record;

import java.util.Map;
import java.util.TreeMap;

/**
 * A DeviceHub row: the port or board a device is attached to.
 */
public class DeviceHub {

    private final int deviceHubId;
    private final Map<String, String> values = new TreeMap<>(String::compareToIgnoreCase);

    DeviceHub(Record record) {
        for (int i = 0; i < record.getFieldCount(); i++) {
            values.put(record.getFieldName(i), record.getValue(i));
        }
        deviceHubId = record.getInteger("DeviceHubId");
    }

    /**
     * A hub a Device row names but that has no row: disabled.
     */
    DeviceHub(int deviceHubId) {
        this.deviceHubId = deviceHubId;
    }

    public int getDeviceHubId() {
        return deviceHubId;
    }

    public String getName() {
        return values.get("Name");
    }

    public String getCommDevice() {
        return values.get("CommDevice");
    }

    public boolean isEnabled() {
        String enabled = values.get("Enabled");
        return enabled != null && (enabled.equalsIgnoreCase("t") || enabled.equalsIgnoreCase("true"));
    }

    /**
     * @return the value of a column of this row, or null
     */
    public String getValue(String column) {
        return values.get(column);
    }

    @Override
    public String toString() {
        return "DeviceHub " + deviceHubId + " " + getName() + " " + getCommDevice() + (isEnabled() ? "" : " (disabled)");
    }
}
