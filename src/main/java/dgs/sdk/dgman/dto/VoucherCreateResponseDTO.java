/*
 * Holds the voucher GUID and voucher code as two separate strings with plain accessors; both stay
 * null until their setters run.
 */
package dgs.sdk.dgman.dto;

public class VoucherCreateResponseDTO {
    private String voucherGuid;
    private String voucherCode;

    public String getVoucherGuid() {
        return voucherGuid;
    }

    public void setVoucherGuid(String voucherGuid) {
        this.voucherGuid = voucherGuid;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }
}
