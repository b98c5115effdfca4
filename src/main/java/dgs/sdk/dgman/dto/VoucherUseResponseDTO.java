/*
 * Result of a voucher use that reports the dispense event by GUID and by ID, plus a remaining
 * count and a completion flag, each with plain getters and setters.
 */
package dgs.sdk.dgman.dto;

public class VoucherUseResponseDTO {
    private String voucherDispenseEventGuid;
    private int voucherDispenseEventId;
    /**
     * The remaining count and the completed flag are set separately; nothing here keeps a zero
     * count and the flag in step, so read both.
     */
    private int remainingCount;
    private boolean voucherCompleted;


    public String getVoucherDispenseEventGuid() {
        return voucherDispenseEventGuid;
    }

    public void setVoucherDispenseEventGuid(String voucherDispenseEventGuid) {
        this.voucherDispenseEventGuid = voucherDispenseEventGuid;
    }

    public int getVoucherDispenseEventId() {
        return voucherDispenseEventId;
    }

    public void setVoucherDispenseEventId(int voucherDispenseEventId) {
        this.voucherDispenseEventId = voucherDispenseEventId;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }

    public boolean isVoucherCompleted() {
        return voucherCompleted;
    }

    public void setVoucherCompleted(boolean voucherCompleted) {
        this.voucherCompleted = voucherCompleted;
    }
}
