package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/**
 * A stored count and sum of one cash container (table CashSnapshot).
 */
public class DeviceCashSnapshotDTO {
    public int cashSnapshotId;
    /**
     * Holds the container as an int id, not as an object.
     */
    public int cashContainer;
    public int count;
    public int sum;
    public DateTime created;
}
