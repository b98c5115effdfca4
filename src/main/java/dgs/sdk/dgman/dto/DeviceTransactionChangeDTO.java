package dgs.sdk.dgman.dto;

/**
 * Links a change record to its parent transaction by holding the whole transaction object rather
 * than only its ID.
 */
public class DeviceTransactionChangeDTO {
    int transactionChangeId;
    /**
     * Null until it is set; nothing here fills it in.
     */
    DeviceTransactionDTO transaction;


    /// <summary>
    /// Device transaction change ID
    /// </summary>
    public int getTransactionChangeId() { return transactionChangeId; }
    /// <summary>
    /// Device transaction change ID
    /// </summary>
    public void setTransactionChangeId(int value) { transactionChangeId = value; }

    public DeviceTransactionDTO getTransaction() { return transaction; }
    public void setTransaction(DeviceTransactionDTO value) { transaction = value; }

}
