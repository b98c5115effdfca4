package dgs.sdk.dgman.types;

/**
 * How a transaction was paid; the names are those of dgs.kiosks.sdk.paystation.data.PayModel, so a
 * stored name maps across by valueOf.
 */
public enum PayModel {
    /**
     * Renaming a constant breaks the valueOf mapping of stored names, so keep both enums in step.
     */
    Cash,
    Card
}
