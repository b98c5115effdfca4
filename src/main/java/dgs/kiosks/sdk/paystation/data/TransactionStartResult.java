/*
 * Outcomes of starting a transaction, each carrying a numeric code from 0 for Invalid to 8 for
 * Error in declaration order.
 */
package dgs.kiosks.sdk.paystation.data;

public enum TransactionStartResult {
    Invalid(0),
    Locked(1), //karta zablokowana
    Failure(2),
    Service(3),
    Busy(4),
    Success(5),
    Cancelled (6),
    Timeout (7),
	Error (8);
    
    /**
     * Set once by the constructor and exposed by getResultCode; for example, Busy gives 4.
     */
    int resultCode;
    
    public int getResultCode() {
        return resultCode;
    }
    
    TransactionStartResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
