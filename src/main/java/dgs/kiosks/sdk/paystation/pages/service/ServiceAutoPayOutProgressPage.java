/*
 * Runs one automatic pay-out and shows its outcome. The private constructor builds the UI, and
 * each public constructor then sets either a sum or a per-container count map. justShown hides
 * Close, starts CashAccept.payOut in the mode that was set, and then calls Service.pushCash. A
 * CashPayoutListener logs each dispensed bill or coin; when the payout completes, it shows Close
 * and writes a summary into the page. justHidden passes a mode label to Service.checkCash when the
 * page is left.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.devices.CashAccept;
import dgs.kiosks.sdk.devices.CashPayoutListener;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.cash.DispenseCount;
import eu.prideno.sdk.common.ushm.db.CashContainer;

import java.util.Map;

public class ServiceAutoPayOutProgressPage extends ServicePage implements ZoneAccessAllowed {

    /**
     * Set only by the map constructor. While it is null, no by-number payout starts.
     */
    private Map<CashContainer, Integer> declaration = null;
    /**
     * Set only by the int constructor. A value of 0 starts no by-sum payout and also selects the
     * by-counts label in justHidden.
     */
    private int sum = 0;

    /**
     * Creates new form ServiceAutoPayOutProgressPage
     */
    public ServiceAutoPayOutProgressPage(Map<CashContainer, Integer> declaration) {
        // Chaining to the private constructor builds the components before the mode field is set.
        this();
        this.declaration = declaration;

    }

    /**
     * Creates new form ServiceAutoPayOutProgressPage
     */
    public ServiceAutoPayOutProgressPage(int sum) {
        this();
        this.sum = sum;

    }

    /**
     * Creates new form ServiceAutoPayOutProgressPage
     */
    private ServiceAutoPayOutProgressPage() {
        initComponents();
    }

    @Override
    protected void justShown() {
        super.justShown();
        // Close is offered only after a payoutComplete callback makes it visible again.
        btnClose.setVisible(false);
        labSubtitle.setText(Language.get("in progress", "Operation in progress..."));
        // Each public constructor sets only one mode, so at most one of these two payouts starts
        // per show.
        if (sum > 0) {
            payOutBySum();
        }

        if (declaration != null) {
            payOutByNumber();
        }

        Service.pushCash();
    }

    private void payOutBySum() {
        CashAccept.payOut(sum, getCashPayoutListener());
    }

    /**
     * A fresh listener is created for each payout, so its dy row position starts at 200 for every
     * run.
     */
    private CashPayoutListener getCashPayoutListener() {
        return new CashPayoutListener() {
            // Replaces the subtitle with the requested and remaining amounts reported by the
            // device.
            @Override
            public void payoutComplete(int requested, int remaining) {
                ServiceAutoPayOutProgressPage.this.btnClose.setVisible(true);
                ServiceAutoPayOutProgressPage.this.labSubtitle.setText(
                        Language.get("Requested", "Requested") + ": " + requested + ", "
                        + Language.get("remaining", "remaining") + ": " + remaining);
            }

            @Override
            public void billDispensed(int index, String container, int value, Currency currency) {
                Service.logOperation("Bill dispensed from " + container + ", Value = " + value);
            }

            // Vertical position of the next summary row. Each entry adds 40, so three containers
            // are placed at y 200, 240 and 280.
            int dy = 200;

            // Adds one row per entry: the key's text at x 100 and the dispensed count at x 320.
            // The page is laid out again and repainted after each entry, so rows appear as they
            // are added.
            @Override
            public void payoutComplete(Map<String, DispenseCount> values) {
                ServiceAutoPayOutProgressPage.this.btnClose.setVisible(true);
                ServiceAutoPayOutProgressPage.this.labSubtitle.setText("Done! Click \"Close\" to continue.");

                values.entrySet().forEach(k -> {
                    int height = 40;

                    Label l = new Label(Language.get(k.getKey(), k.getKey()));
                    l.setBounds(100, dy, 200, height);
                    l.useInRuntime();
                    l.setTranslate(false);
                    ServiceAutoPayOutProgressPage.this.add(l);
                    l = new Label(k.getValue().getDispensed() + "");
                    l.setBounds(320, dy, 200, height);
                    l.useInRuntime();
                    l.setTranslate(false);
                    ServiceAutoPayOutProgressPage.this.add(l);
                    ServiceAutoPayOutProgressPage.this.invalidate();
                    ServiceAutoPayOutProgressPage.this.validate();
                    ServiceAutoPayOutProgressPage.this.repaint();
                    dy += height;
                });
            }

            @Override
            public void coinDispensed(int index, String container, int value, int count, Currency currency) {
                Service.logOperation("Coin dispensed from " + container + ", Value = " + value);
            }
        };
    }

    @Override
    protected void justHidden() {
        super.justHidden();
        // A sum of 0, as left by the map constructor, reports the operation as pay out by counts.
        Service.checkCash(sum > 0 ? "Pay out by value" : "Pay out by counts");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labTitle = new Label();
        btnClose = new Button();
        labSubtitle = new Label();

        labTitle.setText("Automatic pay out");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle"); // NOI18N
        add(labTitle);
        labTitle.setBounds(20, 30, 350, 30);

        btnClose.setActionCommand("cancel");
        btnClose.setText("Close");
        btnClose.setName("btnClose"); // NOI18N
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        add(btnClose);
        btnClose.setBounds(240, 440, 130, 60);

        labSubtitle.setText("Operation in progress...");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setTranslate(false);
        labSubtitle.setName("labSubtitle"); // NOI18N
        add(labSubtitle);
        labSubtitle.setBounds(20, 70, 350, 21);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Goes back one step further than the number page's goBack(2) and two steps further than
        // the entry page's goBack().
        goBack(3);
    }//GEN-LAST:event_btnCloseActionPerformed

    private void payOutByNumber() {
        CashAccept.payOut(declaration, getCashPayoutListener());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnClose;
    private Label labSubtitle;
    private Label labTitle;
    // End of variables declaration//GEN-END:variables
}
