/*
 * Runs a cash payment screen that keeps the amount still owed in cash and lowers it with each bill
 * or coin the acceptor stacks. Once cash reaches zero or below, acceptance stops and any negative
 * part is paid out as change through CashAccept.payOut. When the payout completes, or at once if
 * nothing is due, changeGiven reports success or failure to the PaymentProcess with the amount
 * owed, total in and total out. A negative requested amount skips acceptance and goes straight to
 * payout. cancel stops acceptance and, depending on two DB properties, either refunds the inserted
 * sum through the same path or just reports failure after a delay.
 */
package dgs.kiosks.sdk.paystation.pages.payment;

import dgs.kiosks.sdk.devices.CashAccept;
import dgs.kiosks.sdk.devices.CashAcceptListerner;
import dgs.kiosks.sdk.devices.CashPayoutListener;
import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.paystation.PaymentProcess;
import dgs.kiosks.sdk.paystation.basis.BasePaymentPage;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.PayModel;
import dgs.kiosks.sdk.paystation.data.TransactionContext;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.HiddenField;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.common.logging.Log;
import eu.prideno.db.DB;
import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.cash.DispenseCount;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

public class TrxCashPaymentPage extends BasePaymentPage {

    /**
     * Shared by every instance; used only to delay the failure report in notifyProtoCancelled by
     * five seconds, and the report itself is re-posted to the event thread.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private final PaymentProcess paymentProcess;
    /**
     * Amount still owed: positive means more must be inserted, zero means settled, negative means
     * that much change is due. It starts at the requested amount, is lowered by each stacked item
     * and is raised by each dispensed item.
     */
    private int cash;
    /**
     * Raised only by the acceptor listener; itemStacked itself never changes it.
     */
    private int cashIn = 0;
    /**
     * Raised by each dispensed bill or coin, then set to requested minus remaining when the payout
     * completes.
     */
    private int cashOut = 0;
    private long startTime = System.currentTimeMillis();

    public TrxCashPaymentPage(PaymentProcess paymentProcess) {
        this.paymentProcess = paymentProcess;
        cash = paymentProcess.getAmtRequested();
        initComponents();
        updateCashLabel();
        labTitleChange.setVisible(false);
        labCancelling.setVisible(false);

        paymentProcess.onPaymentStart(PayModel.Cash);
    }

    @Override
    protected void justShown() {
        super.justShown();
        // A negative request means nothing is collected: itemStacked(0) leaves cash negative and
        // pays out its absolute value, so -20.00 requested pays out 20.00 without starting the
        // acceptor.
        if (paymentProcess.getAmtRequested() < 0) {
            itemStacked(0);
        } else {
            startAccepting();
        }
    }

    public void startAccepting() {
        Devices.startCashAccepting(new CashAcceptListerner() {

            @Override
            public void billStacked(int index, String container, int value, Currency currency) {
                Log.info("Bill stacked UI action for device " + index + ", container \"" + container + "\", value " + value);
                // cashIn is raised before itemStacked, so the totals reported at settlement
                // already include this bill; the coin handler below keeps the same order.
                cashIn += value;
                itemStacked(value);
                paymentProcess.onLogEvent("Bill stacked into " + container + ", Value = " + String.valueOf(value));
            }

            @Override
            public void coinStacked(int index, String container, int value, Currency currency) {
                Log.info("Coin stacked UI action for device " + index + ", container \"" + container + "\", value " + value);
                cashIn += value;
                itemStacked(value);
                paymentProcess.onLogEvent("Coin stacked into " + container + ", Value = " + String.valueOf(value));
            }
        });
    }

    @Override
    protected void justHidden() {
        super.justHidden();
        // Stopping the acceptor here covers leaving the page before the amount is reached; the
        // context reset is posted to run after the current event.
        Devices.stopCashAccepting();
        EventQueue.invokeLater(() -> TransactionContext.reset());
    }

    public void notifyProtoDone() {
        // Reports the remaining cash, which is zero after a full payout and negative if part of
        // the change could not be paid.
        paymentProcess.onCashSuccess(cash, cashIn, cashOut);
    }

    private void notifyProtoCancelled() {
        // The cancelling label stays visible for five seconds before onCashFailure runs on the
        // event thread with the cash, cashIn and cashOut current at that time.
        labCancelling.setVisible(true);
        timer.schedule(() -> EventQueue.invokeLater(() -> paymentProcess.onCashFailure(cash, cashIn, cashOut)), 5, TimeUnit.SECONDS);
    }

    /**
     * Takes value from the amount owed. Example: 50.00 owed and 100.00 stacked gives cash =
     * -50.00, so 50.00 is paid out. A positive value after cancel is only deducted, as the
     * acceptor listener has added it to cashIn, so a refund on cancel worked out after it gives it
     * back too. Zero is allowed after cancel and is used to trigger settlement.
     */
    public void itemStacked(int value) {
        Log.info("Item stacked UI action for value " + value);
        cash -= value;
        // Returning here skips the label update and settlement; with cancelling set, settlement is
        // left to what cancel posts, either itemStacked(0) or notifyProtoCancelled.
        if (value > 0 && cancelling) {
            Log.warning("Item stacked after cancellation request");
            return;
        }
        updateCashLabel();
        // At zero or below the amount owed is covered, so the cancel button is hidden and no more
        // cash is taken.
        if (cash <= 0) {
            btnCancel.setVisible(false);

            // disallow further accepting
            Devices.stopCashAccepting();

            // refund action
            if (cash < 0) {
                labTitle.setVisible(false);
                labTitleChange.setVisible(true);

                // Pays out the overpaid part, for example 30.00 when cash is -30.00; the listener
                // below moves cash back toward zero as items leave the device.
                CashAccept.payOut(-cash, new CashPayoutListener() {
                    @Override
                    public void payoutComplete(int requested, int remaining) {
                        Log.info("Payout complete UI action for value requested " + requested + " and remaining " + remaining);
                        // pays some amount
                        cash = -remaining;
                        cashOut = requested - remaining;
                        // Settlement goes ahead even when remaining is above zero; the unpaid part
                        // stays in cash.
                        changeGiven();
                    }

                    @Override
                    public void billDispensed(int index, String container, int value, Currency currency) {
                        Log.info("Bill dispensed UI action for device " + index + ", container \"" + container + "\", value " + value);
                        paymentProcess.onLogEvent("Bill dispensed from " + container + ", Value = " + String.valueOf(value));
                        // Adding the dispensed value brings cash toward zero, so the label counts
                        // down the change still due.
                        cash += value;
                        cashOut += value;
                        updateCashLabel();
                    }

                    @Override
                    public void coinDispensed(int index, String container, int value, int count, Currency currency) {
                        Log.info("Coin dispensed UI action for device " + index + ", container \"" + container + "\", value " + value + ", count " + count);
                        paymentProcess.onLogEvent("Coin dispensed from " + container + ", Value = " + String.valueOf(value) + ", Count = " + String.valueOf(count));
                        // value is per item, so three coins of 2.00 add 6.00 to both cash and
                        // cashOut.
                        cash += value * count;
                        cashOut += value * count;
                        updateCashLabel();
                    }

                    @Override
                    public void payoutComplete(Map<String, DispenseCount> values) {
                        // Only the other payoutComplete variant updates the totals and leads to
                        // settlement.
                        Log.info("Ignored UI action for payout complete map");
                    }

                });
            } else {
                // Exact payment: nothing is paid out, so settlement happens at once.
                changeGiven();
            }
        }
    }

    public void updateCashLabel() {
        // Both an amount owed and change due are shown as positive numbers.
        labValue.setText(Formats.formatCurrency(Math.abs(cash)));
    }

    private void changeGiven() {
        Log.info("Change dispensing done");
        // Normal payments and refunds after cancel both reach this point after any payout; only
        // the cancelling flag decides which report is made.
        if (cancelling) {
            notifyProtoCancelled();
        } else {
            notifyProtoDone();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labValue = new Label();
        btnCancel = new Button();
        panelLang = new JPanel();
        hiddenField1 = new HiddenField();
        labTitleChange = new Label();
        labTitle = new Label();
        labCancelling = new Label();

        labValue.setText("100.00 zł");
        labValue.setThemeFontAspect(1);
        labValue.setTranslate(false);
        labValue.setName("labValue"); // NOI18N
        labValue.setToolTipText("");
        add(labValue);
        labValue.setBounds(144, 160, 180, 40);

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
        btnCancel.setBounds(230, 440, 140, 60);

        panelLang.setName("panelLang"); // NOI18N
        panelLang.setOpaque(false);
        panelLang.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT, 0, 0));
        add(panelLang);
        panelLang.setBounds(220, 310, 420, 90);

        hiddenField1.setName("hiddenField1"); // NOI18N
        hiddenField1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hiddenField1ActionPerformed(evt);
            }
        });
        add(hiddenField1);
        hiddenField1.setBounds(0, 420, 185, 90);

        labTitleChange.setText("Change");
        labTitleChange.setThemeColorAspect(4);
        labTitleChange.setName("labTitleChange"); // NOI18N
        labTitleChange.setToolTipText("");
        add(labTitleChange);
        labTitleChange.setBounds(16, 96, 250, 40);

        labTitle.setText("Amount payable");
        labTitle.setThemeColorAspect(4);
        labTitle.setName("labTitle"); // NOI18N
        labTitle.setToolTipText("");
        add(labTitle);
        labTitle.setBounds(16, 112, 250, 40);

        labCancelling.setText("Transakcja w trakcie anulowania...");
        labCancelling.setThemeColorAspect(4);
        labCancelling.setName("labCancelling"); // NOI18N
        labCancelling.setToolTipText("");
        add(labCancelling);
        labCancelling.setBounds(16, 246, 460, 40);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        cancel();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void hiddenField1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hiddenField1ActionPerformed

    }//GEN-LAST:event_hiddenField1ActionPerformed

    /**
     * Read by itemStacked to ignore the settlement for late items and by changeGiven to choose the
     * failure report.
     */
    boolean cancelling = false;

    public void cancel() {
        cancelling = true;
        Devices.stopCashAccepting();
        btnCancel.setVisible(false);
        // The refund decision runs later on the event queue, after acceptance is stopped and the
        // button hidden.
        EventQueue.invokeLater(() -> {
            // A refund is paid only when com.pays.payoncancel is true and config.wsOnline is
            // false. With 50.00 requested and 20.00 inserted, cash goes from 30.00 to -20.00 and
            // itemStacked(0) pays out 20.00 before failure is reported. With nothing inserted,
            // cash becomes 0 and settles without a payout.
            if (DB.getDB().getPropertyBool("com.pays.payoncancel") && !DB.getDB().getPropertyBool("config.wsOnline")) {
                cash -= paymentProcess.getAmtRequested();
                itemStacked(0);
            } else {
                // No payout is made in this branch; failure is reported after five seconds with
                // cashIn as inserted.
                notifyProtoCancelled();
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnCancel;
    private Label labValue;
    private HiddenField hiddenField1;
    private JPanel panelLang;
    private Label labCancelling;
    private Label labTitle;
    private Label labTitleChange;
    // End of variables declaration//GEN-END:variables
}
