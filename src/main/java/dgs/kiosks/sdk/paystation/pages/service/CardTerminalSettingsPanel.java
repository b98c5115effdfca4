/*
 * Shows the current card terminal's protocol, address and configuration state, and switches card
 * payments on or off through a boolean property in the application database. justShown calls
 * refreshSwitch and refreshConfig on each show, so the labels are read again whenever the user
 * returns from the configuration or test pages opened here. The switch button writes the opposite
 * of the value last read and then reads it back, keeping label, color and button text in step with
 * the database. Configure opens the type chooser, Test opens the test page and Back calls goBack.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.cterm.CardTerminalFactory;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.LabelType;

import java.awt.Color;

public class CardTerminalSettingsPanel extends dgs.kiosks.sdk.paystation.basis.ServicePage {

    /**
     * Database key holding whether card payments are enabled; read by refreshSwitch and written by
     * the switch button.
     */
    private static final String SWITCH_PROPERTY = "com.payment.card.enabled";
    /**
     * Dark red, RGB 153, 51, 51, shown when payments are disabled.
     */
    private static final Color DISABLED_COLOR = new Color(0x99, 0x33, 0x33);
    /**
     * Green, RGB 0, 120, 31, shown when payments are enabled.
     */
    private static final Color ENABLED_COLOR = new Color(0x00, 0x78, 0x1F);
    /**
     * The value read by the last refreshSwitch; the switch button inverts this cached copy instead
     * of re-reading, so it must be refreshed after every write.
     */
    private boolean lastSwitchValue;

    /**
     * Creates new form CardTerminalSettingsPanel
     */
    public CardTerminalSettingsPanel() {
        initComponents();
    }

    @Override
    protected void justShown() {
        refreshSwitch();
        refreshConfig();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        button1 = new Button();
        label2 = new Label();
        button2 = new Button();
        btnSwitch = new Button();
        label4 = new Label();
        label5 = new Label();
        label7 = new Label();
        label8 = new Label();
        labSwitch = new Label();
        btnConfig = new Button();
        label10 = new Label();
        labStatus = new Label();
        label6 = new Label();
        label9 = new Label();

        setOpaque(false);
        setLayout(null);

        button1.setText("Test");
        button1.setName("button1");
        button1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button1ActionPerformed(evt);
            }
        });
        add(button1);
        button1.setBounds(296, 440, 80, 60);

        label2.setLabelType(LabelType.VALUE);
        label2.setText("Unknown");
        label2.setName("label2");
        add(label2);
        label2.setBounds(120, 88, 248, 32);

        button2.setText("Back");
        button2.setName("button2");
        button2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button2ActionPerformed(evt);
            }
        });
        add(button2);
        button2.setBounds(8, 440, 104, 60);

        btnSwitch.setText("Enable");
        btnSwitch.setName("btnSwitch");
        btnSwitch.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSwitchActionPerformed(evt);
            }
        });
        add(btnSwitch);
        btnSwitch.setBounds(280, 144, 96, 48);

        label4.setLabelType(LabelType.KEY);
        label4.setText("Protocol");
        label4.setName("label4");
        add(label4);
        label4.setBounds(16, 88, 96, 32);

        label5.setLabelType(LabelType.KEY);
        label5.setText("Address");
        label5.setName("label5");
        add(label5);
        label5.setBounds(16, 120, 96, 32);

        label7.setLabelType(LabelType.VALUE);
        label7.setText("Unknown");
        label7.setName("label7");
        add(label7);
        label7.setBounds(120, 120, 248, 32);

        label8.setLabelType(LabelType.KEY);
        label8.setText("Payments");
        label8.setName("label8");
        add(label8);
        label8.setBounds(16, 152, 96, 32);

        labSwitch.setThemeColors(false);
        // This starting green is replaced by ENABLED_COLOR or DISABLED_COLOR on every show.
        labSwitch.setForeground(new java.awt.Color(0, 153, 51));
        labSwitch.setLabelType(LabelType.VALUE);
        labSwitch.setText("Unknown");
        labSwitch.setName("labSwitch");
        add(labSwitch);
        labSwitch.setBounds(120, 152, 168, 32);

        btnConfig.setText("Configure");
        btnConfig.setName("btnConfig");
        btnConfig.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConfigActionPerformed(evt);
            }
        });
        add(btnConfig);
        btnConfig.setBounds(192, 440, 104, 60);

        label10.setLabelType(LabelType.KEY);
        label10.setText("Status");
        label10.setName("label10");
        add(label10);
        label10.setBounds(16, 184, 96, 32);

        // Placeholder text like the other value labels; refreshConfig overwrites it on each show.
        labStatus.setText("Not configured");
        labStatus.setName("labStatus");
        add(labStatus);
        labStatus.setBounds(120, 184, 248, 32);

        label6.setLabelType(LabelType.TITLE);
        label6.setText("Card terminal management");
        label6.setName("label6");
        add(label6);
        label6.setBounds(16, 8, 352, 24);

        label9.setText("Set up connection and check the status");
        label9.setName("label9");
        add(label9);
        label9.setBounds(16, 32, 352, 16);
    }
    // </editor-fold>//GEN-END:initComponents

    private void btnSwitchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSwitchActionPerformed
        // Example: with payments last read as enabled this writes false, and refreshSwitch then
        // shows "disabled" in red with the button reading "Enable".
        RaspuiApplication.getDb().setProperty(SWITCH_PROPERTY, !lastSwitchValue);
        refreshSwitch();
    }//GEN-LAST:event_btnSwitchActionPerformed

    private void btnConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConfigActionPerformed
        // Opens the type chooser; refreshConfig runs again on the next show of this page.
        switchToPage(new CardTerminalConfigTypePanel());
    }//GEN-LAST:event_btnConfigActionPerformed

    private void button2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_button2ActionPerformed
        // Back writes nothing, since a switch change is already stored at the moment it is
        // clicked.
        goBack();
    }//GEN-LAST:event_button2ActionPerformed

    private void button1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_button1ActionPerformed
        // This handler only navigates; it writes no settings itself.
        switchToPage(new CardTerminalTestPanel());
    }//GEN-LAST:event_button1ActionPerformed

    private void refreshSwitch() {
        // Reads the stored flag into lastSwitchValue, then derives the label text, its color and
        // the button caption from it.
        lastSwitchValue = RaspuiApplication.getDb().getPropertyBool(SWITCH_PROPERTY);
        labSwitch.setText(lastSwitchValue ? "enabled" : "disabled");
        labSwitch.setForeground(lastSwitchValue ? ENABLED_COLOR : DISABLED_COLOR);
        btnSwitch.setText(lastSwitchValue ? "Disable" : "Enable");
    }

    private void refreshConfig() {
        // Fetches the terminal from CardTerminalFactory on each call rather than keeping it in a
        // field. label2 sits beside the Protocol key and label7 beside Address, which is why they
        // receive the type and the address.
        var cterm = CardTerminalFactory.current().get();
        label2.setText(cterm.getType());
        label7.setText(cterm.getAddress());
        // Status shows only these two words, chosen by the terminal's isConfigured.
        labStatus.setText(cterm.isConfigured() ? "Configured" : "Not configured");
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    Button btnConfig;
    Button btnSwitch;
    Button button1;
    Button button2;
    Label labStatus;
    Label labSwitch;
    Label label10;
    Label label2;
    Label label4;
    Label label5;
    Label label6;
    Label label7;
    Label label8;
    Label label9;
    // End of variables declaration//GEN-END:variables

}
