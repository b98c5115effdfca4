/*
 * Holds the latest check outcome for the cash and card payment methods; both start as UNRESPONSIVE
 * until set, and every accessor is synchronized on the instance so a checker thread and a reader
 * see consistent values.
 */
package dgs.kiosks.sdk.paystation;

public class PaymentMethodsCheckResult {
    private PaymentMethodCheckResult cash = PaymentMethodCheckResult.UNRESPONSIVE;
    private PaymentMethodCheckResult card = PaymentMethodCheckResult.UNRESPONSIVE;

    public synchronized PaymentMethodCheckResult getCash() {
        return cash;
    }

    public synchronized void setCash(PaymentMethodCheckResult cash) {
        this.cash = cash;
    }

    public synchronized PaymentMethodCheckResult getCard() {
        return card;
    }

    public synchronized void setCard(PaymentMethodCheckResult card) {
        this.card = card;
    }
}
