/*
 * Request payload that pairs a device identity string and transaction ID with a basket and a
 * voucher GUID, all through plain getters and setters with no validation.
 */
package dgs.sdk.dgman.dto;

public class VoucherCreateRequestDTO {
    private String deviceIdentityString;
    /**
     * A primitive int, so it reads 0 until set rather than null.
     */
    private int transactionId;
    private BasketDTO basket;
    /**
     * Stays null until set; nothing here generates a GUID.
     */
    private String voucherGuid;


    public String getDeviceIdentityString() {
        return deviceIdentityString;
    }

    public void setDeviceIdentityString(String deviceIdentityString) {
        this.deviceIdentityString = deviceIdentityString;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public BasketDTO getBasket() {
        return basket;
    }

    public void setBasket(BasketDTO basket) {
        this.basket = basket;
    }

    public String getVoucherGuid() {
        return voucherGuid;
    }

    public void setVoucherGuid(String voucherGuid) {
        this.voucherGuid = voucherGuid;
    }
}
