package dgs.kiosks.sdk.paystation.data;

/**
 * How a transaction was paid; stored by name in Transaction.PayModel (the same names as the
 * management server's PayModel, so a sync can map them).
 */
public enum PayModel {
    /**
     * Renaming a constant breaks rows already stored under the old name.
     */
    Cash,
    Card
}
