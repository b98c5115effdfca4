/*
 * Records one customer payment in the kiosk database and reacts to what the payment pages report.
 * The constructor creates the transaction for the amount, and onPaymentStart notes the start time.
 * Each success or failure callback closes the transaction with the cash or card figures, a close
 * reason and the time elapsed since that start, then shows the outcome as a message. Receipts are
 * printed only on success, to the printer named by a database property. A card success also prints
 * the terminal's own report first.
 */
package examplekiosk;

import dgs.cterm.data.CardTerminalPaymentResult;
import dgs.cterm.data.CardTerminalTransactionData;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.paystation.PaymentProcess;
import dgs.kiosks.sdk.paystation.data.BaseTransaction;
import dgs.kiosks.sdk.paystation.data.ClientDataDTO;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.OnlineTransactionResult;
import dgs.kiosks.sdk.paystation.data.PayModel;
import dgs.kiosks.sdk.paystation.data.TransactionClose;
import dgs.kiosks.sdk.paystation.reports.CardPaymentReport;
import dgs.kiosks.sdk.paystation.reports.CashPaymentReport;

import java.io.IOException;

/**
 * One customer payment: the payment pages report to it, it closes the transaction, prints the
 * receipt on the printer of the property com.printer.receipts and shows the outcome.
 */
public class ExamplePayment implements PaymentProcess {

    private final BaseTransaction transaction;
    /**
     * Set by onPaymentStart. The close calls subtract it from the current time, so the recorded
     * duration is only meaningful if that call came first.
     */
    private long paymentStart;

    /** Writes the Transaction row of the amount (minor units) and starts it. */
    public ExamplePayment(int amount) throws IOException {
        transaction = new BaseTransaction(amount, null);
    }

    @Override
    public int getAmtRequested() {
        return transaction.getCashRequested();
    }

    @Override
    public void onPaymentStart(PayModel payModel) {
        paymentStart = System.currentTimeMillis();
        transaction.logEvent("Payment by " + payModel);
    }

    @Override
    public void onCashSuccess(int cash, int cashIn, int cashOut) {
        transaction.closeByCashPayment(cashIn, cashOut, TransactionClose.Normal, System.currentTimeMillis() - paymentStart);
        printReceipt(PayModel.Cash, cashIn, cashOut);
        // cash is what is still owed, so a negative value is change that was not given back. With
        // 1250 due, 2000 inserted and 200 paid out, the message shows 1800 paid and cash is -550,
        // shown as change not given.
        show("Thank you", "Paid " + Formats.formatCurrency(cashIn - cashOut)
                + (cash < 0 ? ", change not given " + Formats.formatCurrency(-cash) : ""));
    }

    @Override
    public void onCashFailure(int cash, int cashIn, int cashOut) {
        transaction.closeByCashPayment(cashIn, cashOut, TransactionClose.Stopped, System.currentTimeMillis() - paymentStart);
        // Whatever was kept (inserted minus returned) is reported, but no receipt is printed for a
        // stopped payment.
        show("Payment cancelled", cashIn > cashOut ? "Kept " + Formats.formatCurrency(cashIn - cashOut) : "Nothing was paid");
    }

    @Override
    public void onCardSuccess(CardTerminalTransactionData data) {
        transaction.closeByTerminalPayment(data, TransactionClose.Normal, System.currentTimeMillis() - paymentStart);
        new CardPaymentReport(transaction.getTransactionId(), data).printReport(printer(), null);
        printReceipt(PayModel.Card, data.getTransactionSum(), 0);
        show("Thank you", "Paid by card " + Formats.formatCurrency(data.getTransactionSum()));
    }

    @Override
    public void onCardFailure(CardTerminalTransactionData data) {
        // A null data, meaning the terminal gave no result, counts as Rejected rather than
        // Cancelled.
        boolean cancelled = data != null && data.getPaymentResult() == CardTerminalPaymentResult.CANCELLED;
        transaction.closeByTerminalPayment(data, cancelled ? TransactionClose.Cancelled : TransactionClose.Rejected,
                System.currentTimeMillis() - paymentStart);
        show(cancelled ? "Payment cancelled" : "Card payment failed", "Nothing was paid");
    }

    @Override
    public void onLogEvent(String message) {
        transaction.logEvent(message);
    }

    private void printReceipt(PayModel payModel, int paidIn, int paidOut) {
        // Cash and card receipts both use the cash report. For a card, paidIn is the terminal's
        // sum and paidOut is zero.
        new CashPaymentReport(transaction.getTransactionId(), transaction.getCashRequested(), paidIn, paidOut,
                (OnlineTransactionResult) null, payModel, (ClientDataDTO) null).printReport(printer(), null);
    }

    private static String printer() {
        return RaspuiApplication.getDb().getPropertyStr("com.printer.receipts");
    }

    private static void show(String header, String message) {
        RaspuiApplication.getApplication().showMessage(header, message);
    }
}
