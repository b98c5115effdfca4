/*
 * Entry page of the automatic pay-out flow: it offers two ways to declare cash and opens the
 * matching page. By sum opens ServiceAutoPayOutSumPage, and by number opens
 * ServiceAutoPayOutNumber. Each choice, and Close, writes a line to the service operation log
 * before moving on. The page holds no state of its own, so nothing needs resetting between visits.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

public class ServiceAutoPayOutPage extends ServicePage implements ZoneAccessAllowed {

    /**
     * Creates new form ServiceAutoPayOutPage
     */
    public ServiceAutoPayOutPage() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labTitle = new Label();
        btnByNumber = new Button();
        btnBySum = new Button();
        btnClose = new Button();
        labSubtitle = new Label();
        labBySum1 = new Label();
        labByNumber1 = new Label();

        labTitle.setText("Automatic pay out");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle"); // NOI18N
        add(labTitle);
        labTitle.setBounds(20, 30, 340, 30);

        btnByNumber.setActionCommand("cancel");
        btnByNumber.setText("By number");
        btnByNumber.setName("btnByNumber"); // NOI18N
        btnByNumber.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnByNumberActionPerformed(evt);
            }
        });
        add(btnByNumber);
        btnByNumber.setBounds(10, 220, 130, 60);

        btnBySum.setActionCommand("cancel");
        btnBySum.setText("By sum");
        btnBySum.setName("btnBySum"); // NOI18N
        btnBySum.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBySumActionPerformed(evt);
            }
        });
        add(btnBySum);
        btnBySum.setBounds(10, 130, 130, 60);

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

        // The two description labels sit to the right of their buttons: the sum text beside By sum
        // at y 130, and the number text beside By number at y 220.
        labSubtitle.setText("Specify the way of how is the cash going to be declared");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setWordBreak(true);
        labSubtitle.setName("labSubtitle"); // NOI18N
        add(labSubtitle);
        labSubtitle.setBounds(20, 70, 340, 40);

        labBySum1.setText("Declared sum is going to be dispensed from the automatically selected containers");
        labBySum1.setWordBreak(true);
        labBySum1.setName("labBySum1"); // NOI18N
        add(labBySum1);
        labBySum1.setBounds(140, 120, 220, 80);

        labByNumber1.setText("Declared number of bills/coins is going to be dispensed from the specified container");
        labByNumber1.setWordBreak(true);
        labByNumber1.setName("labByNumber1"); // NOI18N
        add(labByNumber1);
        labByNumber1.setBounds(140, 210, 220, 80);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starts the by-number chain: ServiceAutoPayOutNumber, then ServiceAutoPayOutProgressPage.
     * Their exits call goBack(2) and goBack(3), while this page calls plain goBack(). A new number
     * page is created on every tap, so its valuesToSave map starts empty.
     */
    private void btnByNumberActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnByNumberActionPerformed
        Service.logOperation("Entering auto pay out by number");
        switchToPage(new ServiceAutoPayOutNumber());
    }//GEN-LAST:event_btnByNumberActionPerformed

    private void btnBySumActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBySumActionPerformed
        Service.logOperation("Entering auto pay out by sum");
        // A new ServiceAutoPayOutSumPage instance is created on every tap.
        switchToPage(new ServiceAutoPayOutSumPage());
    }//GEN-LAST:event_btnBySumActionPerformed

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Logs the same leaving message as Cancel on the number page, then returns with a plain
        // goBack().
        Service.logOperation("Leaving auto pay out");
        goBack();
    }//GEN-LAST:event_btnCloseActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnByNumber;
    private Button btnBySum;
    private Button btnClose;
    private Label labByNumber1;
    private Label labBySum1;
    private Label labSubtitle;
    private Label labTitle;
    // End of variables declaration//GEN-END:variables
}
