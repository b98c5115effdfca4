/*
 * Offers each serial port reported by PepCardTerminalConfigHelper as a button and saves the chosen
 * one as the card terminal's PEP serial port. justShown rebuilds the buttons on every show, so the
 * list follows the ports present at that moment. A click passes its port to switchPort, which
 * writes a new config to CardTerminalFactory.CONFIG_FILE and calls goBack with 3 only when the
 * write succeeds.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.cterm.CardTerminal;
import dgs.cterm.CardTerminalFactory;
import dgs.cterm.CardTerminalType;
import dgs.cterm.pep.PepCardTerminalConfig;
import dgs.cterm.pep.PepCardTerminalConfigHelper;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.LabelType;

import eu.prideno.common.logging.Log;
import eu.prideno.utils.GsonUtils;

import java.awt.Dimension;
import java.io.IOException;

public class CardTerminalConfigPepSerialManualPanel extends dgs.kiosks.sdk.paystation.basis.ServicePage {

    CardTerminal cardTerminal;

    /**
     * Creates new form CardTerminalConfigPepSerialManualPanel
     */
    CardTerminalConfigPepSerialManualPanel() {
        initComponents();
    }

    @Override
    protected void justShown() {
        // The buttons of an earlier show are removed first; an empty list leaves the panel blank.
        jPanel1.removeAll();
        for (String port : PepCardTerminalConfigHelper.listSerialPorts()) {
            Button btn = new Button();
            btn.setText(port);
            btn.useInRuntime();
            // JPanel's default FlowLayout places these buttons one per row, since two 300-pixel
            // widths exceed the panel's 352 pixels.
            btn.setPreferredSize(new Dimension(300, 64));
            // Each pass of the loop has its own port variable, so every listener captures the port
            // shown on its own button.
            btn.addActionListener(e -> {
                switchPort(port);
            });
            jPanel1.add(btn);
        }
    }

    @Override
    protected void justHidden() {
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        button3 = new Button();
        label4 = new Label();
        label6 = new Label();
        jPanel1 = new javax.swing.JPanel();
        label5 = new Label();

        setOpaque(false);
        setLayout(null);

        button3.setText("Back");
        button3.setName("button3");
        button3.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button3ActionPerformed(evt);
            }
        });
        add(button3);
        button3.setBounds(8, 440, 104, 60);

        label4.setText("Choose serial port:");
        label4.setName("label4");
        add(label4);
        label4.setBounds(16, 80, 352, 16);

        label6.setLabelType(LabelType.TITLE);
        label6.setText("Card terminal management");
        label6.setName("label6");
        add(label6);
        label6.setBounds(16, 8, 352, 24);

        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setOpaque(false);
        add(jPanel1);
        jPanel1.setBounds(16, 104, 352, 128);

        label5.setText("Manual configuration");
        label5.setName("label5");
        add(label5);
        label5.setBounds(16, 32, 352, 16);
    }
    // </editor-fold>//GEN-END:initComponents

    private void button3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_button3ActionPerformed
        // Back calls goBack with 3, the same call made after a port is saved.
        goBack(3);
    }//GEN-LAST:event_button3ActionPerformed

    /**
     * Builds a fresh config holding only the type and the chosen port, so nothing from the earlier
     * file is carried over.
     */
    private void switchPort(String port) {
        try {
            PepCardTerminalConfig config = new PepCardTerminalConfig();
            config.setType(CardTerminalType.PEP_SERIAL);
            config.setPortName(port);
            GsonUtils.toFile(CardTerminalFactory.CONFIG_FILE, config);
            goBack(3);
        } catch (IOException ex) {
            Log.error("Error while writing to the card terminal config file", ex);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    Button button3;
    javax.swing.JPanel jPanel1;
    Label label4;
    Label label5;
    Label label6;
    // End of variables declaration//GEN-END:variables

}
