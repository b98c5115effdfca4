package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/**
 * An event logged during a transaction (table TransactionEvent).
 */
public class DeviceTransactionEventDTO {
    public int transactionEventId;
    /**
     * Holds the transaction's number as an int, not the transaction itself.
     */
    public int transaction;
    public String event;
    public DateTime created;
}
