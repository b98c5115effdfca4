/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

import eu.prideno.sdk.common.ushm.db.DeviceHub;

/**
 * Driver settings taken from the columns of a DeviceHub row (CommDevice is the port).
 */
public class DeviceHubConfig implements ConfigProvider {

    private final DeviceHub deviceHub;

    public DeviceHubConfig(DeviceHub deviceHub) {
        this.deviceHub = deviceHub;
    }

    @Override
    public String get(String key) {
        return deviceHub == null ? null : deviceHub.getValue(key);
    }
}
