/*
 * Read-only view of a dispense event: every field has a getter and none has a setter, and nothing
 * here assigns them, so values must be set from outside the class.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

public class VoucherDispenseEventDTO {
    private int voucherDispenseEventId;
    private int voucherItem;
    private int device;
    private boolean dispensed;
    private String errorCode;
    private DateTime created;
    private String guid;


    public int getVoucherDispenseEventId() {
        return voucherDispenseEventId;
    }

    /**
     * Returns the raw voucherItem int under an Id name; getDeviceId returns device the same way.
     */
    public int getVoucherItemId() {
        return voucherItem;
    }

    public int getDeviceId() {
        return device;
    }

    public boolean isDispensed() {
        return dispensed;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public DateTime getCreated() {
        return created;
    }

    public String getGuid() {
        return guid;
    }
}
