package dgs.sdk.dgman.dto;

/**
 * A cash container as it stands now (table CashContainer).
 */
public class DeviceCashContainerDTO {
    /**
     * Public fields with no checks. sum is stored as given, not worked out from value and count.
     */
    public int cashContainerId;
    public String name;
    public int value;
    public String currency;
    public int count;
    public int sum;
}
