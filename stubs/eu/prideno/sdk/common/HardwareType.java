/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * Kinds of cash hardware; the status name is the middle part of the "dev.<name>.<ident>" state keys.
 */
public enum HardwareType {
    BillAcceptor("bill"),
    ChangeGiver("change");

    private final String deviceStatusName;

    HardwareType(String deviceStatusName) {
        this.deviceStatusName = deviceStatusName;
    }

    public String getDeviceStatusName() {
        return deviceStatusName;
    }
}
