/*
 * OnlineTransactionResult carries the outcome of an online payment request: the fixed transaction
 * id and amount paid, plus a success flag, a hash and any error, which are set afterwards.
 */
package dgs.kiosks.sdk.paystation.data;

public class OnlineTransactionResult {

    /**
     * Builds a successful result whose hash is the literal "offline", with no error set, for a
     * payment made without an online confirmation.
     */
    public static OnlineTransactionResult dummySuccess(String transactionId, int amountPaid) {
        OnlineTransactionResult result = new OnlineTransactionResult(transactionId, amountPaid);
        result.setSuccess(true);
        result.setHash("offline");
        return result;
    }

    private final String transactionId;
    private final int amountPaid;
    private boolean success;
    private String hash;
    private Exception error;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * A numeric id is stored as its decimal string, so both constructors leave the same kind of
     * id.
     */
    public OnlineTransactionResult(long transactionId, int amountPaid) {
        this("" + transactionId, amountPaid);
    }

    public OnlineTransactionResult(String transactionId, int amountPaid) {
        this.transactionId = transactionId;
        this.amountPaid = amountPaid;
    }

    public int getAmountPaid() {
        return amountPaid;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

}
