/*
 * Names the two actions a transaction can take: starting and cancelling.
 */
package dgs.kiosks.sdk.paystation.data;

public enum TransactionAction {
    Start,Cancel
}
