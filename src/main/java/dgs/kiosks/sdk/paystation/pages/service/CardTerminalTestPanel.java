/*
 * Service page that runs a test sale of TEST_AMOUNT on the configured card terminal and shows its
 * progress. justShown fills in the terminal's type and address and the amount. Start test creates
 * a fresh cancellation semaphore and starts the sale, and both Cancel and hiding the page cancel
 * that semaphore. The terminal's status and result callbacks are moved to the event thread, where
 * status updates the status label and result swaps the buttons back and writes the outcome.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.cterm.CardTerminal;
import dgs.cterm.CardTerminalFactory;
import dgs.cterm.data.CardTerminalPaymentResult;
import dgs.cterm.data.CardTerminalTransactionData;
import dgs.cterm.data.CardTerminalTransactionStatus;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.LabelType;

import eu.prideno.common.intf.CancellationSemaphore;

import java.awt.EventQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tries the current card terminal with a test sale of TEST_AMOUNT and shows the stages and the
 * result the terminal reports.
 */
public class CardTerminalTestPanel extends dgs.kiosks.sdk.paystation.basis.ServicePage {

    /**
     * Amount of the test sale in minor units (1.00).
     */
    static final int TEST_AMOUNT = 100;
    /**
     * Cancelled by the Cancel button or when the page is left; a new one is made for every test.
     */
    private CancellationSemaphore cancellationSemaphore;

    /**
     * Creates new form CardTerminalTestPanel
     */
    public CardTerminalTestPanel() {
        // Creates and places every component, so all component fields are assigned before the page
        // can be shown.
        initComponents();
    }

    @Override
    protected void justShown() {
        // Rebuilt from the saved config on every show, as on the settings panel.
        CardTerminal cterm = CardTerminalFactory.current().get();
        labType.setText(cterm.getType());
        labAddress.setText(cterm.getAddress());
        labAmount.setText(Formats.formatCurrency(TEST_AMOUNT));
        // Cancel is shown again only by Start test, which creates the semaphore in the same
        // event-thread step.
        btnCancel.setVisible(false);
    }

    @Override
    protected void justHidden() {
        // Null until the first test is started. Otherwise the latest test's semaphore is cancelled
        // when the page is hidden.
        if (cancellationSemaphore != null) {
            cancellationSemaphore.cancel();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        label6 = new Label();
        label9 = new Label();
        label4 = new Label();
        labType = new Label();
        label5 = new Label();
        labAddress = new Label();
        label7 = new Label();
        labAmount = new Label();
        label8 = new Label();
        labStatus = new Label();
        label10 = new Label();
        labResult = new Label();
        btnTest = new Button();
        btnCancel = new Button();
        button2 = new Button();

        // Not opaque, so the background behind the page shows through. The null layout means the
        // setBounds calls below place each component absolutely.
        setOpaque(false);
        setLayout(null);

        label6.setLabelType(LabelType.TITLE);
        label6.setText("Card terminal management");
        label6.setName("label6");
        add(label6);
        label6.setBounds(16, 8, 352, 24);

        label9.setText("Test payment, present a card to the terminal");
        label9.setName("label9");
        add(label9);
        label9.setBounds(16, 32, 352, 16);

        // Key labels sit at x 16 and value labels at x 120, in rows 32 pixels apart from y 88 to y
        // 216.
        label4.setLabelType(LabelType.KEY);
        label4.setText("Protocol");
        label4.setName("label4");
        add(label4);
        label4.setBounds(16, 88, 96, 32);

        labType.setLabelType(LabelType.VALUE);
        labType.setText("Unknown");
        labType.setName("labType");
        add(labType);
        labType.setBounds(120, 88, 248, 32);

        label5.setLabelType(LabelType.KEY);
        label5.setText("Address");
        label5.setName("label5");
        add(label5);
        label5.setBounds(16, 120, 96, 32);

        labAddress.setLabelType(LabelType.VALUE);
        labAddress.setText("Unknown");
        labAddress.setName("labAddress");
        add(labAddress);
        labAddress.setBounds(120, 120, 248, 32);

        label7.setLabelType(LabelType.KEY);
        label7.setText("Amount");
        label7.setName("label7");
        add(label7);
        label7.setBounds(16, 152, 96, 32);

        labAmount.setLabelType(LabelType.VALUE);
        // Not translated, since justShown fills it with a formatted amount.
        labAmount.setTranslate(false);
        labAmount.setName("labAmount");
        add(labAmount);
        labAmount.setBounds(120, 152, 248, 32);

        label8.setLabelType(LabelType.KEY);
        label8.setText("Status");
        label8.setName("label8");
        add(label8);
        label8.setBounds(16, 184, 96, 32);

        labStatus.setLabelType(LabelType.VALUE);
        labStatus.setText("Not started");
        labStatus.setName("labStatus");
        add(labStatus);
        labStatus.setBounds(120, 184, 248, 32);

        label10.setLabelType(LabelType.KEY);
        label10.setText("Result");
        label10.setName("label10");
        add(label10);
        label10.setBounds(16, 216, 96, 32);

        labResult.setLabelType(LabelType.VALUE);
        // Word break and the taller 96-pixel box let a long result wrap over several lines.
        labResult.setWordBreak(true);
        labResult.setTranslate(false);
        labResult.setName("labResult");
        add(labResult);
        labResult.setBounds(120, 216, 248, 96);

        btnTest.setText("Start test");
        btnTest.setName("btnTest");
        // The three buttons share the bottom row at y 440: Back on the left, Cancel in the middle
        // and Start test on the right.
        btnTest.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTestActionPerformed(evt);
            }
        });
        add(btnTest);
        btnTest.setBounds(264, 440, 112, 60);

        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(152, 440, 104, 60);

        button2.setText("Back");
        button2.setName("button2");
        button2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button2ActionPerformed(evt);
            }
        });
        add(button2);
        button2.setBounds(8, 440, 104, 60);
    }
    // </editor-fold>//GEN-END:initComponents

    private void btnTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTestActionPerformed
        // The buttons are swapped first, so a second test cannot be started while this one runs.
        // result swaps them back.
        btnTest.setVisible(false);
        btnCancel.setVisible(true);
        labResult.setText("");
        labStatus.setText("Starting...");
        // Each test gets a new semaphore with a limit of 60 seconds, which TimeUnit converts to
        // 60000 milliseconds. It replaces the previous one, so Cancel and justHidden act only on
        // the latest sale.
        cancellationSemaphore = new CancellationSemaphore(TimeUnit.SECONDS.toMillis(60));
        // The terminal calls back on its own thread, so both callbacks are moved to the event
        // thread as on the card payment page.
        CardTerminalFactory.current().get().sell(TEST_AMOUNT,
                result -> EventQueue.invokeLater(() -> result(result)),
                status -> EventQueue.invokeLater(() -> status(status)),
                cancellationSemaphore);
    }//GEN-LAST:event_btnTestActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Only signals cancellation. The buttons are restored by result, not here.
        cancellationSemaphore.cancel();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void button2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_button2ActionPerformed
        // Only navigates; stopping a running test is left to justHidden.
        goBack();
    }//GEN-LAST:event_button2ActionPerformed

    private void status(CardTerminalTransactionStatus status) {
        // Runs on the event thread through invokeLater and shows the terminal's message text as
        // given.
        labStatus.setText(status.getMessage());
    }

    /**
     * For ACCEPTED, the text adds the sum, the authorization code, the card name and the card
     * number. Any other result shows only the enum name, such as CANCELLED.
     */
    private void result(CardTerminalTransactionData data) {
        btnCancel.setVisible(false);
        btnTest.setVisible(true);
        labStatus.setText("Finished");
        String text = data.getPaymentResult().name();
        if (data.getPaymentResult() == CardTerminalPaymentResult.ACCEPTED) {
            text += ", " + Formats.formatCurrency(data.getTransactionSum()) + ", auth code " + data.getAuthCode()
                    + ", " + data.getCardName() + " " + data.getCardNo();
        }
        labResult.setText(text);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    Button btnCancel;
    /**
     * These component fields are package-private, and initComponents assigns each one.
     */
    Button btnTest;
    Button button2;
    Label labAddress;
    Label labAmount;
    Label labResult;
    Label labStatus;
    Label labType;
    Label label10;
    Label label4;
    Label label5;
    Label label6;
    Label label7;
    Label label8;
    Label label9;
    // End of variables declaration//GEN-END:variables

}
