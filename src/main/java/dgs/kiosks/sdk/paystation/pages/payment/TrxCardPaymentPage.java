/*
 * Runs a card payment screen that, once shown, asks the card terminal to sell the requested
 * amount. The sell call receives a status callback, a result callback and a cancellation semaphore
 * with a one-minute timeout. Both callbacks are re-posted to the Swing event thread before they
 * touch the labels. Status updates change the message and show the cancel button only in early
 * terminal states. The final result goes to the PaymentProcess as success or failure. The cancel
 * button, the hidden field and hiding the page each cancel the semaphore, and onPaymentStart is
 * reported at construction, before justShown starts the terminal.
 */
package dgs.kiosks.sdk.paystation.pages.payment;

import dgs.cterm.CardTerminal;
import dgs.cterm.CardTerminalFactory;
import dgs.cterm.data.CardTerminalPaymentResult;
import dgs.cterm.data.CardTerminalTransactionData;
import dgs.cterm.data.CardTerminalTransactionStatus;
import dgs.kiosks.sdk.paystation.PaymentProcess;
import dgs.kiosks.sdk.paystation.basis.BasePaymentPage;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.PayModel;
import dgs.kiosks.sdk.paystation.data.TransactionContext;
import dgs.kiosks.sdk.paystation.pages.service.ServiceSignInPage;
import dgs.kiosks.sdk.ui.components.Animation;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.HiddenField;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.hints.HintDirection;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.common.intf.CancellationSemaphore;
import eu.prideno.common.logging.Log;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

public class TrxCardPaymentPage extends BasePaymentPage {

    /**
     * Passed to the sell call and cancelled by cancel() or when the page is hidden; it is built
     * with TimeUnit.MINUTES.toMillis(1), that is 60000 ms.
     */
    private final CancellationSemaphore cardSemaphore = new CancellationSemaphore(TimeUnit.MINUTES.toMillis(1));

    private final CardTerminal cardTerminal;
    private final PaymentProcess paymentProcess;
    private CardTerminalTransactionData terminalTransactionData;

    public CardTerminalTransactionData getTerminalTransactionData() {
        return this.terminalTransactionData;
    }

    public void setTerminalTransactionDataDTO(CardTerminalTransactionData terminalTransactionDataDTO) {
        this.terminalTransactionData = terminalTransactionDataDTO;
    }

    public TrxCardPaymentPage(PaymentProcess paymentProcess) {
        this.paymentProcess = paymentProcess;
        // Taken once at construction, so the page keeps the terminal that was current when it was
        // built.
        this.cardTerminal = CardTerminalFactory.current().get();
        initComponents();
        updateCashLabel();
        // Called before the page is shown and before justShown starts the terminal, so the payment
        // process learns the pay model even if the transaction never starts.
        paymentProcess.onPaymentStart(PayModel.Card);
    }

    @Override
    protected void justShown() {
        super.justShown();
        Log.info("Starting card terminal transactrion");
        labStatus.setText(Language.get("terminal analyze", "Łączenie z terminalem..."));
        // Each callback is wrapped in EventQueue.invokeLater so cardTerminalResult and
        // cardTerminalStatus touch the Swing label and button only on the event dispatch thread,
        // whatever thread the terminal reports from.
        cardTerminal.sell(
                paymentProcess.getAmtRequested(),
                result -> EventQueue.invokeLater(() -> cardTerminalResult(result)),
                status -> EventQueue.invokeLater(() -> cardTerminalStatus(status)),
                cardSemaphore
        );
    }

    @Override
    protected void justHidden() {
        super.justHidden();
        // Cancelling here stops a transaction still running when the page is left by another
        // route; TransactionContext.reset runs directly on the thread that calls justHidden.
        cardSemaphore.cancel();
        TransactionContext.reset();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCard = new Button();
        labValue = new Label();
        panelLang = new JPanel();
        hiddenField1 = new HiddenField();
        labTitle = new Label();
        labStatus = new Label();
        btnCancel = new Button();

        btnCard.setActionCommand("card");
        btnCard.setHintDirection(HintDirection.Left);
        btnCard.setHintGeneral("Naciśnij ten przycisk, żeby zapłacić kartą płatniczą ");
        btnCard.setText("Płatność kartą");
        btnCard.setThemeColorAspect(2);
        btnCard.setName("button4"); // NOI18N
        // Hidden and given no listener, so the card payment is started from justShown and not from
        // this button.
        btnCard.setVisible(false);
        add(btnCard);
        btnCard.setBounds(350, 50, 180, 90);

        labValue.setText("100.00 zł");
        labValue.setThemeFontAspect(1);
        labValue.setTranslate(false);
        labValue.setName("labValue"); // NOI18N
        labValue.setToolTipText("");
        add(labValue);
        labValue.setBounds(144, 160, 180, 40);

        panelLang.setName("panelLang"); // NOI18N
        panelLang.setOpaque(false);
        panelLang.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT, 0, 0));
        add(panelLang);
        panelLang.setBounds(16, 304, 352, 90);

        hiddenField1.setName("hiddenField1"); // NOI18N
        hiddenField1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hiddenField1ActionPerformed(evt);
            }
        });
        add(hiddenField1);
        hiddenField1.setBounds(0, 420, 185, 90);

        labTitle.setText("Amount payable");
        labTitle.setThemeColorAspect(4);
        labTitle.setName("labTitle"); // NOI18N
        labTitle.setToolTipText("");
        add(labTitle);
        labTitle.setBounds(40, 100, 250, 40);

        labStatus.setText("Transaction state");
        labStatus.setThemeColorAspect(4);
        labStatus.setTranslate(false);
        labStatus.setName("labStatus"); // NOI18N
        labStatus.setToolTipText("");
        add(labStatus);
        labStatus.setBounds(40, 240, 250, 40);

        btnCancel.setText("Rezygnuję");
        btnCancel.setActionCommand("cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.setThemeColorAspect(3);
        btnCancel.setTranslate(false);
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(232, 440, 140, 60);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        cancel();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void hiddenField1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hiddenField1ActionPerformed
        // The terminal transaction is cancelled before the switch to the service sign-in page, and
        // both steps are posted to the event queue to run after the current action event.
        EventQueue.invokeLater(() -> {
            cancel();
            switchToPage(new ServiceSignInPage(), Animation.getStepForwardAnimation());
        });
    }//GEN-LAST:event_hiddenField1ActionPerformed

    boolean cancelling = false;

    public void cancel() {
        cancelling = true;
        // The button is hidden at once; cardTerminalStatus shows it again if a later status is in
        // cancellableStatuses.
        btnCancel.setVisible(false);
        cardSemaphore.cancel();
    }

    private void updateCashLabel() {
        // Math.abs shows a negative requested amount as positive, so -25.00 appears as 25.00 in
        // the form Formats.formatCurrency gives.
        labValue.setText(Formats.formatCurrency(Math.abs(paymentProcess.getAmtRequested())));
    }

    private void cardTerminalResult(CardTerminalTransactionData result) {
        // Only ACCEPTED counts as success; a null result goes to onCardFailure as null, and so
        // does every other payment result.
        if (result != null && result.getPaymentResult() == CardTerminalPaymentResult.ACCEPTED) {
            paymentProcess.onCardSuccess(result);
        } else {
            paymentProcess.onCardFailure(result);
        }
        // Set after either branch, so the last terminal status message is replaced.
        labStatus.setText("Wysyłanie do systemu transakcyjnego");
    }

    /**
     * The cancel button is visible only while the terminal reports one of these three statuses;
     * cardTerminalStatus hides it for any other.
     */
    static final Set<CardTerminalTransactionStatus> cancellableStatuses = new HashSet<>(Arrays.asList(
            CardTerminalTransactionStatus.ANALYZE,
            CardTerminalTransactionStatus.CONNECTING,
            CardTerminalTransactionStatus.WAIT_FOR_CARD
    ));

    private void cardTerminalStatus(CardTerminalTransactionStatus status) {
        boolean inCancellableStatus = cancellableStatuses.contains(status);
        btnCancel.setVisible(inCancellableStatus);

        // The translation key is "terminal status " followed by the status's string form, with the
        // status's default customer message as the fallback text.
        labStatus.setText(Language.get("terminal status " + status, status.getDefaultCustomerMessage()));
        paymentProcess.onLogEvent("Terminal status " + status.getMessage());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnCancel;
    private Button btnCard;
    private Label labValue;
    private HiddenField hiddenField1;
    private JPanel panelLang;
    private Label labTitle;
    private Label labStatus;
    // End of variables declaration//GEN-END:variables
}
