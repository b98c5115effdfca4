/*
 * Common base for device requests, holding the device identity and a forced flag; DeviceSyncDTO
 * and DeviceSyncStatusRequestDTO extend it, so both carry these two fields.
 */
package dgs.sdk.dgman.dto;

public class DeviceBaseRequestDTO {
    DeviceIdentityDTO deviceIdentity;
    boolean forced;

    public DeviceIdentityDTO getDeviceIdentity() {
        return deviceIdentity;
    }
    public void setDeviceIdentity(DeviceIdentityDTO deviceIdentity) {
        this.deviceIdentity = deviceIdentity;
    }
    public boolean isForced() {
        return forced;
    }
    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
