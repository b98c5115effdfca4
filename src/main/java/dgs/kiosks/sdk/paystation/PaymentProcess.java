package dgs.kiosks.sdk.paystation;

import dgs.cterm.data.CardTerminalTransactionData;
import dgs.kiosks.sdk.paystation.data.PayModel;

/**
 * What the payment pages report to the application's transaction. Amounts are in minor units;
 * cash is what is still owed (zero or less once paid).
 */
public interface PaymentProcess {

    int getAmtRequested();

    void onPaymentStart(PayModel payModel);

    /**
     * For example, 1250 due, 2000 in and 750 out give cash 0; with only 500 out, cash is -250.
     */
    void onCashSuccess(int cash, int cashIn, int cashOut);

    void onCashFailure(int cash, int cashIn, int cashOut);

    void onCardSuccess(CardTerminalTransactionData data);

    /**
     * data is null when the terminal gave no result.
     */
    void onCardFailure(CardTerminalTransactionData data);

    void onLogEvent(String event);
}
