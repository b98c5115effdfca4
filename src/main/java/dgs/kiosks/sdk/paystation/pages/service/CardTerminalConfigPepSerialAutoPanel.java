/*
 * Runs an automatic configuration of the current card terminal while this page is visible, and
 * shows its progress and outcome. justShown fetches the terminal from CardTerminalFactory, builds
 * a fresh 30-second CancellationSemaphore and starts autoConfigure with three callbacks. Each
 * callback re-posts its work to the AWT event thread, where status, error and success update the
 * labels. The semaphore field is the only link to justHidden, which cancels it so that hiding the
 * page ends the attempt. The manual button opens the serial port chooser instead, and Back calls
 * goBack with 2.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.cterm.CardTerminal;
import dgs.cterm.CardTerminalFactory;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.LabelType;

import eu.prideno.common.intf.CancellationSemaphore;

import java.awt.EventQueue;
import java.util.concurrent.TimeUnit;

public class CardTerminalConfigPepSerialAutoPanel extends dgs.kiosks.sdk.paystation.basis.ServicePage {

    /**
     * Shared with autoConfigure so leaving the page can stop the attempt; built anew on each show
     * with a 30 s limit (TimeUnit.SECONDS.toMillis(30) = 30000 ms).
     */
    private CancellationSemaphore cancellationSemaphore =
            new CancellationSemaphore(TimeUnit.SECONDS.toMillis(30));
    /**
     * Set on each show and read by success to print the address, so success relies on justShown
     * having run first.
     */
    CardTerminal cardTerminal;

    /**
     * Creates new form CardTerminalConfigPepSerialAutoPanel
     */
    CardTerminalConfigPepSerialAutoPanel() {
        initComponents();
        // labResult stays hidden until error or success fills it, so on show only labAction's text
        // is seen.
        labResult.setVisible(false);
    }

    @Override
    protected void justShown() {
        this.cardTerminal = CardTerminalFactory.current().get();
        // A new semaphore on every show, so a run never receives the one that was cancelled when
        // the page was last hidden.
        cancellationSemaphore = new CancellationSemaphore(TimeUnit.SECONDS.toMillis(30));
        // Callbacks arrive on the terminal's thread and are moved to the event thread before they
        // update labels; the cancellation semaphore is passed so justHidden can end the run.
        this.cardTerminal.autoConfigure(
                () -> EventQueue.invokeLater(this::success),
                ex -> EventQueue.invokeLater(() -> error(ex)),
                status -> EventQueue.invokeLater(() -> status(status)),
                cancellationSemaphore);
    }

    /**
     * Replaces the action text with the latest progress message; it is reached only through the
     * event-thread callback.
     */
    private void status(String statusText) {
        labAction.setText(statusText);
    }

    /**
     * The manual button stays visible here, leaving manual setup as the way on; a null message
     * prints as "Error, null".
     */
    private void error(Exception ex) {
        labResult.setVisible(true);
        labResult.setText("Error, " + ex.getMessage());
    }

    /**
     * Hides the manual button once configuration succeeds; the address comes from the terminal
     * fetched in justShown.
     */
    private void success() {
        labResult.setVisible(true);
        labResult.setText("Configured on \"" + cardTerminal.getAddress() + "\"");
        btnManual.setVisible(false);
    }

    @Override
    protected void justHidden() {
        // Cancels the semaphore shared with the running autoConfigure whenever the page is hidden.
        cancellationSemaphore.cancel();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labResult = new Label();
        btnManual = new Button();
        button3 = new Button();
        label4 = new Label();
        label5 = new Label();
        label6 = new Label();
        labAction = new Label();

        setOpaque(false);
        // With no layout manager, every component below keeps the absolute bounds given to it by
        // setBounds.
        setLayout(null);

        labResult.setLabelType(LabelType.VALUE);
        labResult.setText("Initializing...");
        labResult.setName("labResult");
        add(labResult);
        labResult.setBounds(88, 160, 280, 21);

        btnManual.setText("Skip and configure manually");
        btnManual.setName("btnManual");
        btnManual.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnManualActionPerformed(evt);
            }
        });
        add(btnManual);
        btnManual.setBounds(8, 272, 192, 48);

        button3.setText("Back");
        button3.setName("button3");
        button3.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button3ActionPerformed(evt);
            }
        });
        add(button3);
        button3.setBounds(8, 440, 104, 60);

        label4.setText("Auto-configuration attempt");
        label4.setName("label4");
        add(label4);
        label4.setBounds(16, 32, 352, 16);

        label5.setLabelType(LabelType.KEY);
        label5.setText("Action");
        label5.setName("label5");
        add(label5);
        label5.setBounds(16, 136, 64, 21);

        label6.setLabelType(LabelType.TITLE);
        label6.setText("Card terminal management");
        label6.setName("label6");
        add(label6);
        label6.setBounds(16, 8, 352, 24);

        labAction.setLabelType(LabelType.VALUE);
        labAction.setText("Initializing...");
        labAction.setName("labAction");
        add(labAction);
        labAction.setBounds(88, 136, 280, 21);
    }
    // </editor-fold>//GEN-END:initComponents

    private void btnManualActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnManualActionPerformed
        switchToPage(new CardTerminalConfigPepSerialManualPanel());
    }//GEN-LAST:event_btnManualActionPerformed

    private void button3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_button3ActionPerformed
        goBack(2);
    }//GEN-LAST:event_button3ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    Button btnManual;
    Button button3;
    Label labAction;
    Label labResult;
    Label label4;
    Label label5;
    Label label6;
    // End of variables declaration//GEN-END:variables

}
