// Stands in for the card terminal library (dgs.cterm): how a card payment ended.
package dgs.cterm.data;

public enum CardTerminalPaymentResult {
    ACCEPTED, REJECTED, CANCELLED, ERROR
}
