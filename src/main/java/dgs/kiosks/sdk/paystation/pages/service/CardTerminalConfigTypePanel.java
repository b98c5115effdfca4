/*
 * Lets the user pick the card terminal type and records that choice in the card terminal config
 * file. Every type button first calls switchType, which overwrites CardTerminalFactory.CONFIG_FILE
 * with a new config holding the type and a configured flag set to true. Most buttons then return
 * with goBack; PeP Serial instead continues to the automatic serial configuration page. A failed
 * write is logged inside switchType and does not stop the navigation that follows, and Cancel
 * leaves the file untouched.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.cterm.CardTerminalFactory;
import dgs.cterm.CardTerminalType;
import dgs.cterm.offline.EmulatedCardTerminalConfig;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.LabelType;

import eu.prideno.common.logging.Log;
import eu.prideno.utils.GsonUtils;

import java.io.IOException;

public class CardTerminalConfigTypePanel extends dgs.kiosks.sdk.paystation.basis.ServicePage {

    public CardTerminalConfigTypePanel() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        label3 = new Label();
        button2 = new Button();
        btnConfig = new Button();
        btnConfig1 = new Button();
        btnConfig2 = new Button();
        btnConfig3 = new Button();
        label6 = new Label();
        btnConfig4 = new Button();

        setOpaque(false);
        // Null layout, so each component sits at the absolute bounds given to it.
        setLayout(null);

        label3.setText("Choose terminal type");
        label3.setName("label3");
        add(label3);
        label3.setBounds(16, 32, 352, 16);

        button2.setText("Cancel");
        button2.setName("button2");
        button2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button2ActionPerformed(evt);
            }
        });
        add(button2);
        button2.setBounds(8, 440, 104, 60);

        btnConfig.setText("Pep UDP");
        btnConfig.setMargin(0);
        btnConfig.setName("btnConfig");
        btnConfig.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConfigActionPerformed(evt);
            }
        });
        add(btnConfig);
        // Screen order follows y, not creation order: Offline 96, Emulated 136, PeP Serial 176,
        // Pep UDP 216 and Fiserv TCP 256, each 32 pixels high on a 40-pixel step.
        btnConfig.setBounds(16, 216, 200, 32);

        btnConfig1.setText("Offline");
        btnConfig1.setMargin(0);
        btnConfig1.setName("btnConfig1");
        btnConfig1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConfig1ActionPerformed(evt);
            }
        });
        add(btnConfig1);
        btnConfig1.setBounds(16, 96, 200, 32);

        btnConfig2.setText("Emulated");
        btnConfig2.setMargin(0);
        btnConfig2.setName("btnConfig2");
        btnConfig2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConfig2ActionPerformed(evt);
            }
        });
        add(btnConfig2);
        btnConfig2.setBounds(16, 136, 200, 32);

        btnConfig3.setText("PeP Serial");
        btnConfig3.setMargin(0);
        btnConfig3.setName("btnConfig3");
        btnConfig3.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConfig3ActionPerformed(evt);
            }
        });
        add(btnConfig3);
        btnConfig3.setBounds(16, 176, 200, 32);

        label6.setLabelType(LabelType.TITLE);
        label6.setText("Card terminal management");
        label6.setName("label6");
        add(label6);
        label6.setBounds(16, 8, 352, 24);

        btnConfig4.setText("Fiserv TCP");
        btnConfig4.setMargin(0);
        btnConfig4.setName("btnConfig4");
        btnConfig4.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConfig4ActionPerformed(evt);
            }
        });
        add(btnConfig4);
        btnConfig4.setBounds(16, 256, 200, 32);
    }
    // </editor-fold>//GEN-END:initComponents

    private void btnConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConfigActionPerformed
        switchType(CardTerminalType.PEP_UDP);
        // Runs even when the write failed, since switchType catches the exception itself.
        goBack();
    }//GEN-LAST:event_btnConfigActionPerformed

    private void btnConfig1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConfig1ActionPerformed
        // The button labelled Offline stores DISABLED.
        switchType(CardTerminalType.DISABLED);
        goBack();
    }//GEN-LAST:event_btnConfig1ActionPerformed

    private void btnConfig2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConfig2ActionPerformed
        // The button labelled Emulated stores EMULATOR.
        switchType(CardTerminalType.EMULATOR);
        goBack();
    }//GEN-LAST:event_btnConfig2ActionPerformed

    private void btnConfig3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConfig3ActionPerformed
        // The type is written and marked configured before the auto page opens, so the file
        // already names PEP_SERIAL while that page tries to configure the port.
        switchType(CardTerminalType.PEP_SERIAL);
        switchToPage(new CardTerminalConfigPepSerialAutoPanel());
    }//GEN-LAST:event_btnConfig3ActionPerformed

    /**
     * EmulatedCardTerminalConfig serves as the carrier for every type here, not only EMULATOR. The
     * object is built fresh rather than read from the file, so earlier settings such as a saved
     * serial port are dropped on each call; for example, choosing Pep UDP after a serial setup
     * leaves only what a new EmulatedCardTerminalConfig holds, plus type PEP_UDP and configured
     * true.
     */
    private void switchType(CardTerminalType cardTerminalType) {
        try {
            var commonConfig = new EmulatedCardTerminalConfig();
            commonConfig.setType(cardTerminalType);
            commonConfig.setConfigured(true);
            GsonUtils.toFile(CardTerminalFactory.CONFIG_FILE, commonConfig);
        } catch (IOException ex) {
            // The error reaches only the log; the user sees no message and the calling button
            // still navigates away.
            Log.error("Error while writing to the card terminal config file", ex);
        }
    }

    private void button2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_button2ActionPerformed
        // Cancel returns without writing anything.
        goBack();
    }//GEN-LAST:event_button2ActionPerformed

    private void btnConfig4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConfig4ActionPerformed
        // Fiserv TCP follows the same write-then-return path as Pep UDP.
        switchType(CardTerminalType.FISERV_TCP);
        goBack();
    }//GEN-LAST:event_btnConfig4ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    Button btnConfig;
    Button btnConfig1;
    Button btnConfig2;
    Button btnConfig3;
    Button btnConfig4;
    Button button2;
    Label label3;
    Label label6;
    // End of variables declaration//GEN-END:variables

}
