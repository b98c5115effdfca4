package dgs.sdk.dgman.dto;

/**
 * Holds the per-denomination cash movement of one device transaction, with sums and counts kept as
 * plain ints. No setter in this class checks that before plus added minus given back equals after;
 * callers must keep those figures consistent themselves.
 */
public class DeviceTransactionCashDTO {
    /**
     * Fields are package-private, so any class in this package can write them directly and skip
     * the setters.
     */
    int cashContainerId;
    int transactionCashId;
    int transactionId;
    String name;
    /**
     * Denomination value as an int, so that a sum divided by this value gives an item count when
     * the figures agree.
     */
    int value;
    String currency;
    /**
     * All sums are ints with no overflow check, and a field that is never set reads as zero rather
     * than as missing.
     */
    int sumBefore;
    int sumChange;
    /**
     * The accessor comments describe these as container changes during the transaction, separate
     * from the before and after snapshots.
     */
    int sumAdded;
    int sumGivenBack;
    int sumAfter;
    /**
     * Counts follow the same layout as the sums, so they can be checked against them through the
     * value field.
     */
    int countBefore;
    int countChange;
    int countAdded;
    int countGivenBack;
    int countAfter;

    /// <summary>
    /// Device transaction ID
    /// </summary>
    public int getTransactionId() { return transactionId; }
    /// <summary>
    /// Device transaction ID
    /// </summary>
    public void setTransactionId(int value) { transactionId = value; }

    /// <summary>
    /// Cash name
    /// </summary>
    public String getName() { return name; }
    /// <summary>
    /// Cash name
    /// </summary>
    public void setName(String value) { name = value; }

    /// <summary>
    /// Cash value
    /// </summary>
    public int getValue() { return value; }
    /// <summary>
    /// Cash value
    /// </summary>
    public void setValue(int value) { this.value = value; }

    /// <summary>
    /// Cash currency code
    /// </summary>
    public String getCurrency() { return currency; }
    /// <summary>
    /// Cash currency code
    /// </summary>
    public void setCurrency(String value) { currency = value; }

    /// <summary>
    /// Sum of cash before transaction
    /// </summary>
    public int getSumBefore() { return sumBefore; }
    /// <summary>
    /// Sum of cash before transaction
    /// </summary>
    public void setSumBefore(int value) { sumBefore = value;  }

    /// <summary>
    /// Sum of change before transaction
    /// </summary>
    public int getSumChange() { return sumChange; }
    /// <summary>
    /// Sum of change before transaction
    /// </summary>
    public void setSumChange(int value) { sumChange = value; }

    /// <summary>
    /// Sum of cash after transaction
    /// </summary>
    public int getSumAfter() { return sumAfter; }
    /// <summary>
    /// Sum of cash after transaction
    /// </summary>
    public void setSumAfter(int value) { sumAfter = value; }

    /// <summary>
    /// Count of cash items before transaction
    /// </summary>
    public int getCountBefore() { return countBefore; }
    /// <summary>
    /// Count of cash items before transaction
    /// </summary>
    public void setCountBefore(int value) { countBefore = value; }

    /// <summary>
    /// Count of change items before transaction
    /// </summary>
    public int getCountChange() { return countChange; }
    /// <summary>
    /// Count of change items before transaction
    /// </summary>
    public void setCountChange(int value) { countChange = value; }

    /// <summary>
    /// Count of cash items after transaction
    /// </summary>
    public int getCountAfter() { return countAfter; }
    /// <summary>
    /// Count of cash items after transaction
    /// </summary>
    public void setCountAfter(int value) { this.countAfter = value; }

    /// <summary>
    /// Device transaction cash ID
    /// </summary>
    public int getTransactionCashId() { return transactionCashId; }
    /// <summary>
    /// Device transaction cash ID
    /// </summary>
    public void setTransactionCashId(int value) { transactionCashId = value; }

    /// <summary>
    /// Cash container sum change during transaction
    /// </summary>
    public int getSumAdded() { return sumAdded; }
    /// <summary>
    /// Cash container sum change during transaction
    /// </summary>
    public void setSumAdded(int value) { sumAdded = value; }

    /// <summary>
    /// Change container sum change during transaction
    /// </summary>
    public int getSumGivenBack() { return sumGivenBack; }
    /// <summary>
    /// Change container sum change during transaction
    /// </summary>
    public void setSumGivenBack(int value) { sumGivenBack = value; }

    /// <summary>
    /// Cash container count change during transaction
    /// </summary>
    public int getCountAdded() { return countAdded; }
    /// <summary>
    /// Cash container count change during transaction
    /// </summary>
    public void setCountAdded(int value) { countAdded = value; }

    /// <summary>
    /// Change container count change during transaction
    /// </summary>
    public int getCountGivenBack() { return countGivenBack; }
    /// <summary>
    /// Change container count change during transaction
    /// </summary>
    public void setCountGivenBack(int value) { countGivenBack = value; }

    /// <summary>
    /// Device cash container ID
    /// </summary>
    public int getCashContainerId() { return cashContainerId; }
    /// <summary>
    /// Device cash container ID
    /// </summary>
    public void setCashContainerId(int value) { cashContainerId = value; }
}
