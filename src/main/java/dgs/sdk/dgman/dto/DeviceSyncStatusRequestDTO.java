/*
 * Adds nothing to DeviceBaseRequestDTO; a status request carries only the device identity and
 * forced flag.
 */
package dgs.sdk.dgman.dto;

public class DeviceSyncStatusRequestDTO extends DeviceBaseRequestDTO {
}
