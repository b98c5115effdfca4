/*
 * Builds the maintenance menu shown after a successful service sign-in. The constructor lays out
 * fixed buttons, then shows or hides the cash, transaction, user and cashbox buttons according to
 * the role of the open Service session, so a session must already be open when the page is
 * created. Extra section buttons come from the kiosk application's service-section map and fill a
 * five-row grid panel. Most handlers record the step through Service.logOperation and switch to a
 * new page instance. The exceptions are Close, which resets the application, the printer test,
 * which logs and prints a demo report, and the card-terminal button, which switches without
 * logging.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.kioskapp.KioskApplication;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.paystation.reports.DemoReport;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.LabelType;
import dgs.kiosks.sdk.ui.components.RaspuiPage;

import eu.prideno.db.DB;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ServiceStartPage extends ServicePage implements ZoneAccessAllowed {

    /**
     * initComponents must run first so the visibility calls below have buttons to act on;
     * loadSections runs last and appends to panelSections, which initComponents has already
     * created and placed.
     */
    public ServiceStartPage() {
        initComponents();
        // Cashier access shows cash management and the transaction log, administrative access
        // shows user management, and cashbox replacement appears for administrative roles and also
        // for Role.Convoy. Change password, printer test, card terminal and Close are never hidden
        // here.
        btnCash.setVisible(Service.getRole().hasCashierAccess());
        btnTransactions.setVisible(Service.getRole().hasCashierAccess());
        btnUser.setVisible(Service.getRole().hasAdministrativeAccess());
        btnReplace.setVisible(Service.getRole().hasAdministrativeAccess() || Service.getRole() == Role.Convoy);
        loadSections();
    }
    private Button btnCash;
    private Button btnChangePass;
    private Button btnClose;
    private Button btnDeviceSetup1;
    private Button btnPrintTest;
    private Button btnReplace;
    private Button btnTransactions;
    private Button btnUser;
    private JLabel jLabel1;
    private Label label1;
    private Label label3;
    /**
     * Holds one button per extension section; GridLayout(5, 0) fixes five rows and adds columns as
     * needed.
     */
    private JPanel panelSections;

    /**
     * Loads extensions if available.
     */
    private void loadSections() {
        // Each map entry supplies a section name and a page factory; buttons are added in the
        // map's iteration order, and an empty map leaves the panel blank.
        Map<String, Supplier<RaspuiPage>> serviceSections = KioskApplication.getInstance().getServiceSections();
        serviceSections.forEach((name, page) -> {
            Button button = new Button() {
                @Override
                public void click() {
                    // The supplier is called on every click, not once at load time, so each press
                    // takes whatever page get() returns at that moment.
                    ServiceStartPage.this.switchToPage(page.get());
                }
            };
            button.setText(name);
            // With five rows and zero columns GridLayout uses ceil(n/5) columns and fills row by
            // row. For example, seven sections give two columns, so the 170 by 260 panel splits
            // into cells 85 wide and 52 high.
            panelSections.add(button);
        });
    }

    private void initComponents() {
        btnClose = new Button();
        btnChangePass = new Button();
        btnCash = new Button();
        btnUser = new Button();
        btnTransactions = new Button();
        btnPrintTest = new Button();
        btnReplace = new Button();
        btnDeviceSetup1 = new Button();
        label1 = new Label();
        label3 = new Label();
        jLabel1 = new JLabel();
        panelSections = new JPanel();

        // The "cancel" action command set on this and the other buttons is not read anywhere in
        // this class; each button acts only through the listener attached to it.
        btnClose.setActionCommand("cancel");
        btnClose.setText("Close");
        btnClose.setName("btnClose");
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        add(btnClose);
        btnClose.setBounds(240, 440, 130, 60);

        // Icons are loaded from the classpath while the page is built, so each resource path must
        // resolve for construction to succeed.
        btnChangePass.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/messagebox_48.png")));
        btnChangePass.setText("Change password");
        btnChangePass.setActionCommand("cancel");
        btnChangePass.setName("btnChangePass");
        btnChangePass.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangePassActionPerformed(evt);
            }
        });
        add(btnChangePass);
        btnChangePass.setBounds(210, 70, 170, 50);

        btnCash.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/purchase_ledger_48.png")));
        btnCash.setText("Cash management");
        btnCash.setActionCommand("cancel");
        btnCash.setName("btnCash");
        btnCash.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCashActionPerformed(evt);
            }
        });
        add(btnCash);
        btnCash.setBounds(8, 72, 168, 50);

        btnUser.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/user_permissions_48.png")));
        btnUser.setText("User management");
        btnUser.setActionCommand("cancel");
        btnUser.setName("btnUser");
        btnUser.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserActionPerformed(evt);
            }
        });
        add(btnUser);
        btnUser.setBounds(8, 240, 168, 50);

        btnTransactions.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/invoice_48_h.png")));
        btnTransactions.setText("Transaction log");
        btnTransactions.setActionCommand("cancel");
        btnTransactions.setName("btnTransactions");
        btnTransactions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTransactionsActionPerformed(evt);
            }
        });
        add(btnTransactions);
        btnTransactions.setBounds(8, 192, 168, 50);

        btnPrintTest.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/print_48.png")));
        btnPrintTest.setText("Printer test");
        btnPrintTest.setActionCommand("cancel");
        btnPrintTest.setName("btnPrintTest");
        btnPrintTest.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrintTestActionPerformed(evt);
            }
        });
        add(btnPrintTest);
        btnPrintTest.setBounds(8, 352, 168, 50);

        btnReplace.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/stock_handling_48.png")));
        btnReplace.setText("Replace cashboxes");
        btnReplace.setActionCommand("cancel");
        btnReplace.setName("btnReplace");
        btnReplace.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReplaceActionPerformed(evt);
            }
        });
        add(btnReplace);
        btnReplace.setBounds(8, 304, 168, 50);

        btnDeviceSetup1.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/eftpos_48.png")));
        btnDeviceSetup1.setText("Card terminal");
        btnDeviceSetup1.setActionCommand("cancel");
        btnDeviceSetup1.setName("btnDeviceSetup1");
        btnDeviceSetup1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeviceSetup1ActionPerformed(evt);
            }
        });
        add(btnDeviceSetup1);
        btnDeviceSetup1.setBounds(8, 120, 168, 50);

        label1.setLabelType(LabelType.TITLE);
        label1.setText("Maintenance");
        label1.setName("label1");
        add(label1);
        label1.setBounds(64, 8, 312, 24);

        label3.setText("Choose section");
        label3.setName("label3");
        label3.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                label3ActionPerformed(evt);
            }
        });
        add(label3);
        label3.setBounds(64, 32, 312, 16);

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/dgs/kiosks/sdk/res/gfx/icons/preferences_64.png")));
        jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1.setName("jLabel1");
        add(jLabel1);
        jLabel1.setBounds(16, 8, 40, 40);

        panelSections.setName("panelSections");
        panelSections.setLayout(new GridLayout(5, 0));
        add(panelSections);
        panelSections.setBounds(210, 140, 170, 260);
    }

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
        // Leaves the menu through the application's reset, as Cancel on the sign-in page does,
        // instead of switching to another page.
        RaspuiApplication.getApplication().reset();
    }

    private void label3ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void btnChangePassActionPerformed(java.awt.event.ActionEvent evt) {
        // The operation is logged before the switch, so the entry is recorded even if building the
        // next page fails.
        Service.logOperation("Entering password change page");
        switchToPage(new ServicePasswordChangePage());
    }

    private void btnCashActionPerformed(java.awt.event.ActionEvent evt) {
        Service.logOperation("Entering financial view");
        // Reachable only for roles with cashier access, since the constructor hides this button
        // otherwise.
        switchToPage(new ServiceCashPage());
    }

    private void btnUserActionPerformed(java.awt.event.ActionEvent evt) {
        Service.logOperation("Entering user management");
        switchToPage(new ServiceUserListPage());
    }

    private void btnTransactionsActionPerformed(java.awt.event.ActionEvent evt) {
        Service.logOperation("Entering transaction log");
        switchToPage(new ServiceTransactionLogPage());
    }

    private void btnPrintTestActionPerformed(java.awt.event.ActionEvent evt) {
        Service.logOperation("Issued test print");
        DemoReport demo = new DemoReport();
        // The target printer name is read from the database property at click time, so a changed
        // property takes effect on the next test without reopening the page; the second argument
        // is passed as null.
        demo.printReport(DB.getDB().getPropertyStr("com.printer.reports"), null);
    }

    private void btnReplaceActionPerformed(java.awt.event.ActionEvent evt) {
        Service.logOperation("Entering auto emptying");
        // Reachable only by administrative roles or Convoy, the roles for which the constructor
        // shows btnReplace.
        switchToPage(new ServiceEmptyAutoStartPage());
    }

    private void btnDeviceSetup1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Unlike the other page switches here, this one writes no Service.logOperation entry.
        switchToPage(new CardTerminalSettingsPanel());
    }

}
