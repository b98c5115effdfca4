/*
 * Request payload naming a device identity, a voucher item GUID and a dispense event GUID, all
 * strings with plain getters and setters.
 */
package dgs.sdk.dgman.dto;

public class VoucherUseRequestDTO {
    private String deviceIdentityString;
    private String voucherItemGuid;
    /**
     * Has the same name as the GUID field in VoucherUseResponseDTO; nothing here fills or checks
     * it, so it stays null until set.
     */
    private String voucherDispenseEventGuid;


    public String getDeviceIdentityString() {
        return deviceIdentityString;
    }

    public void setDeviceIdentityString(String deviceIdentityString) {
        this.deviceIdentityString = deviceIdentityString;
    }

    public String getVoucherItemGuid() {
        return voucherItemGuid;
    }

    public void setVoucherItemGuid(String voucherItemGuid) {
        this.voucherItemGuid = voucherItemGuid;
    }

    public String getVoucherDispenseEventGuid() {
        return voucherDispenseEventGuid;
    }

    public void setVoucherDispenseEventGuid(String voucherDispenseEventGuid) {
        this.voucherDispenseEventGuid = voucherDispenseEventGuid;
    }
}
