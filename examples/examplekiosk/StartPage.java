/*
 * Starting page where the customer pays the fixed AMOUNT by cash or by card. The constructor
 * builds the labels and buttons once. justShown refreshes the amount text and the visibility of
 * both payment buttons each time the page appears, so property changes take effect on the next
 * show. A payment button creates a new ExamplePayment, which writes the transaction, then switches
 * to the matching payment page.
 */
package examplekiosk;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.TransactionLimits;
import dgs.kiosks.sdk.paystation.pages.payment.TrxCardPaymentPage;
import dgs.kiosks.sdk.paystation.pages.payment.TrxCashPaymentPage;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.common.logging.Log;

/**
 * The customer's first page: pay a fixed amount by cash or by card, or sign in as an operator.
 * The payment buttons follow the properties com.payment.cash.enabled and com.payment.card.enabled.
 */
public class StartPage extends ExamplePage {

    /** The amount due, in minor units. */
    static final int AMOUNT = 1250;

    private final Label labAmount;
    private final Button btnCash;
    private final Button btnCard;

    public StartPage() {
        label("labTitle", "Example pay station", 1, 40, 40, 560, 40);
        labAmount = label("labAmount", "", 2, 40, 110, 560, 40);
        labAmount.setTranslate(false);
        btnCash = button("btnCash", "Pay by cash", 40, 200, 260, 120, () -> pay(false));
        btnCard = button("btnCard", "Pay by card", 340, 200, 260, 120, () -> pay(true));
        button("btnService", "Service", 500, 440, 120, 50, () -> RaspuiApplication.getApplication().serviceSignIn());
    }

    @Override
    protected void justShown() {
        super.justShown();
        labAmount.setText("Amount due: " + Formats.formatCurrency(AMOUNT));
        btnCash.setVisible(TransactionLimits.isCashEnabled());
        // Cash visibility comes from TransactionLimits, while card visibility is read straight
        // from the property.
        btnCard.setVisible(RaspuiApplication.getDb().getPropertyBool("com.payment.card.enabled"));
    }

    private void pay(boolean card) {
        try {
            ExamplePayment payment = new ExamplePayment(AMOUNT);
            switchToPage(card ? new TrxCardPaymentPage(payment) : new TrxCashPaymentPage(payment));
        } catch (Exception ex) {
            Log.error(ex);
            RaspuiApplication.getApplication().showMessage("Payment is not possible now", "Please try again later");
        }
    }
}
