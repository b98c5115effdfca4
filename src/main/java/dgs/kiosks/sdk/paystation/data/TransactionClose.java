/*
 * Lists the ways a transaction can end, from normal completion to timeout, rejection or stop.
 */
package dgs.kiosks.sdk.paystation.data;

public enum TransactionClose {
	Normal,Cancelled,Timeout, Interrupted,Rejected,Stopped;
}
