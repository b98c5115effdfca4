package dgs.sdk.dgman.dto;

import dgs.sdk.dgman.types.PayModel;

import eu.prideno.common.data.DateTime;

/// <summary>
/// Device sale/refill transaction
/// </summary>
public class DeviceTransactionDTO {
    /**
     * Amounts are ints and carry no unit or currency of their own; the currency is held per
     * denomination in the cash records.
     */
    int transactionId;
    /**
     * Cash in, cash out, requested, reported and card amounts are stored independently, and no
     * method here derives one from another.
     */
    int cashIn;
    int cashOut;
    int cashRequested;
    int cashReported;
    int cardIn;
    int productMenu;
    /**
     * Transaction type and close reason are free strings with no enum behind them, so a misspelled
     * value is stored just as it is.
     */
    String transactionType;
    /**
     * Created and terminated stay null until assigned, so a transaction that has not ended reads
     * as null here.
     */
    DateTime created;
    DateTime terminated;
    /**
     * Pay model is the only typed enumeration on this object; null means it was not set.
     */
    PayModel payModel;
    /**
     * Client, product and terminal data are opaque strings passed through without any parsing or
     * validation.
     */
    String clientData;
    String productData;
    String terminalData;
    String close;
    /**
     * Optional, and null when the transaction has no product reference.
     */
    String productRef;
    /**
     * The billing fields describe an external billing record and may all be null when no billing
     * took place.
     */
    String billingStatus;
    String billingId;
    String billingHash;
    /**
     * Billing creation time is kept apart from the transaction creation time and may differ from
     * it.
     */
    DateTime billingCreated;

    /// <summary>
    /// Pay model.
    /// </summary>
    public PayModel getPayModel() { return payModel; }
    /// <summary>
    /// Pay model.
    /// </summary>
    public void setPayModel(PayModel value) { payModel = value; }

    /// <summary>
    /// Requested cash amount for the purchase
    /// </summary>
    public int getCashRequested() { return cashRequested; }
    /// <summary>
    /// Requested cash amount for the purchase
    /// </summary>
    public void setCashRequested(int value) { cashRequested = value; }

    /// <summary>
    /// Transaction client data (ex. NFC card UID, DES key etc)
    /// </summary>
    public String getClientData() { return clientData; }
    /// <summary>
    /// Transaction client data (ex. NFC card UID, DES key etc)
    /// </summary>
    public void setClientData(String value) { clientData = value; }

    /// <summary>
    /// Transaction product data
    /// </summary>
    public String getProductData() { return productData; }
    /// <summary>
    /// Transaction product data
    /// </summary>
    public void setProductData(String value) { productData = value; }

    /// <summary>
    /// Transaction custom data
    /// </summary>
    public String getTerminalData() { return terminalData; }
    /// <summary>
    /// Transaction custom data
    /// </summary>
    public void setTerminalData(String value) { terminalData = value; }

    /// <summary>
    /// Reported cash amount during the purchase (if any exists)
    /// </summary>
    public int getCashReported() { return cashReported; }
    /// <summary>
    /// Reported cash amount during the purchase (if any exists)
    /// </summary>
    public void setCashReported(int value) { cashReported = value; }

    /// <summary>
    /// Transaction type
    /// </summary>
    public String getTransactionType() { return transactionType; }
    /// <summary>
    /// Transaction type
    /// </summary>
    public void setTransactionType(String value) { transactionType = value; }

    /// <summary>
    /// Date and time when transaction was terminated (success or error)
    /// </summary>
    public DateTime getTerminated() { return terminated; }
    /// <summary>
    /// Date and time when transaction was terminated (success or error)
    /// </summary>
    public void setTerminated(DateTime value) { terminated = value; }

    /// <summary>
    /// Device transaction ID
    /// </summary>
    public int getTransactionId() { return transactionId; }
    /// <summary>
    /// Device transaction ID
    /// </summary>
    public void setTransactionId(int deviceTransactionId) { transactionId = deviceTransactionId; }

    /// <summary>
    /// Inserted cash (cash on start)
    /// </summary>
    public int getCashIn() { return cashIn; }
    /// <summary>
    /// Inserted cash (cash on start)
    /// </summary>
    public void setCashIn(int value) { cashIn = value; }

    /// <summary>
    /// Used cash after transaction
    /// </summary>
    public int getCashOut() { return cashOut; }
    /// <summary>
    /// Used cash after transaction
    /// </summary>
    public void setCashOut(int value) { cashOut = value; }

    /// <summary>
    /// Date and time when transaction was attempted
    /// </summary>
    public DateTime getCreated() { return created; }
    /// <summary>
    /// Date and time when transaction was attempted
    /// </summary>
    public void setCreated(DateTime value) { created = value; }

    /// <summary>
    /// Inserted card sum
    /// </summary>
    public int getCardIn() { return cardIn; }
    /// <summary>
    /// Inserted card sum
    /// </summary>
    public void setCardIn(int value) { cardIn = value; }

    /// <summary>
    /// Transaction close reason
    /// </summary>
    public String getClose() { return close; }
    /// <summary>
    /// Transaction close reason
    /// </summary>
    public void setClose(String value) { close = value; }

    /// <summary>
    /// Current billing status
    /// </summary>
    public String getBillingStatus() { return this.billingStatus; }
    /// <summary>
    /// Current billing status
    /// </summary>
    public void setBillingStatus(String value) { this.billingStatus = value; }

    /// <summary>
    /// External billing transaction ID
    /// </summary>
    public String getBillingId() { return this.billingId; }
    /// <summary>
    /// External billing transaction ID
    /// </summary>
    public void setBillingId(String value) { this.billingId = value; }

    /// <summary>
    /// External billing transaction custom hash value
    /// </summary>
    public String getBillingHash() { return this.billingHash; }
    /// <summary>
    /// External billing transaction custom hash value
    /// </summary>
    public void setBillingHash(String value) { this.billingHash = value; }

    /// <summary>
    /// External billing transaction creation date
    /// </summary>
    public DateTime getBillingCreated() { return this.billingCreated; }
    /// <summary>
    /// External billing transaction creation date
    /// </summary>
    public void setBillingCreated(DateTime value) { this.billingCreated = value; }

    /// <summary>
    /// ID of the product menu that was used in this transaction.
    /// </summary>
    public int getProductMenu() { return productMenu; }
    /// <summary>
    /// ID of the product menu that was used in this transaction.
    /// </summary>
    public void setProductMenu(int value) { productMenu = value; }

    /// <summary>
    /// Product reference key (if exists).
    /// </summary>
    public String getProductRef() { return productRef; }
    /// <summary>
    /// Product reference key (if exists).
    /// </summary>
    public void setProductRef(String value) { productRef = value; }
}
