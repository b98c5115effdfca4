package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/// <summary>
/// Transaction product
/// </summary>
public class DeviceTransactionProductDTO {
    /**
     * A product line requested within a transaction; several of these may point to the same
     * transaction.
     */
    private int transactionProductId;
    /**
     * Holds only the transaction ID as an int, unlike the change record, which holds the whole
     * transaction object.
     */
    private int transaction;
    private int cashRequested;
    private String productData;
    private DateTime created;
    /**
     * Null while the product request is still active; a set value marks the time it was removed.
     */
    private DateTime deleted;

    /// <summary>
    /// Transaction product ID.
    /// </summary>
    public int getTransactionProductId() { return transactionProductId; }
    /// <summary>
    /// Transaction product ID.
    /// </summary>
    public void setTransactionProductId(int value) { this.transactionProductId = value; }

    /**
     * Returns the owning transaction's ID, not a transaction object.
     */
    public int getTransaction() { return transaction; }
    public void setTransaction(int value) { this.transaction = value; }

    /// <summary>
    /// Requested payment amount for product.
    /// </summary>
    public int getCashRequested() { return cashRequested; }
    /// <summary>
    /// Requested payment amount for product.
    /// </summary>
    public void setCashRequested(int value) { this.cashRequested = value; }

    /// <summary>
    /// Product custom data (identification, etc).
    /// </summary>
    public String getProductData() { return productData; }
    /// <summary>
    /// Product custom data (identification, etc).
    /// </summary>
    public void setProductData(String value) { this.productData = value; }

    /// <summary>
    /// Date and time when product request was accepted.
    /// </summary>
    public DateTime getCreated() { return created; }
    /// <summary>
    /// Date and time when product request was accepted.
    /// </summary>
    public void setCreated(DateTime value) { this.created = value; }

    /**
     * Null means the product has not been deleted.
     */
    public DateTime getDeleted() { return deleted; }
    public void setDeleted(DateTime value) { this.deleted = value; }
}
