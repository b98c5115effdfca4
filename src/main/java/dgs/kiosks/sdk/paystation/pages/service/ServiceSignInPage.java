/*
 * Shows the service sign-in screen: a user name field, a password field, an on-screen keyboard,
 * Sign in and Cancel buttons, and five hidden buttons that prefill fixed user names.
 * actionPerformed routes the Sign in and Cancel commands. signIn combines the lower-cased name
 * with a hash of the password, looks up the Operator row by that secret, and rejects missing,
 * deleted, role-less or non-permitted users with one shared message. Otherwise it opens a Service
 * session and switches to ServiceStartPage. Database exceptions and a session that ends up without
 * a user id show a separate "check later" message.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.PasswordEdit;
import dgs.kiosks.sdk.ui.components.keyboards.QwertyKeyboard;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.utils.PasswordUtils;
import eu.prideno.db.DB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Acts as the ActionListener for the commands "cancel" and "signIn"; the hidden test buttons use
 * their own anonymous listeners instead.
 */
public class ServiceSignInPage extends ServicePage implements ActionListener {

    public ServiceSignInPage() {
        initComponents();
    }

    private Button bCancel;
    private Button bSignIn;
    private Button button2;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    /**
     * User name input; signIn lower-cases its text before building the lookup secret, and
     * justShown keeps it unchanged between showings.
     */
    private Edit edit1;
    private Label lbCaption;
    private Label lbPassword;
    private Label lbUserName;
    /**
     * Password input; cleared whenever the page is shown or a test button fills the user name, so
     * an earlier password never carries over to another name.
     */
    private PasswordEdit passwordEdit1;
    private QwertyKeyboard qwertyKeyboard1;

    private void initComponents() {
        lbCaption = new Label();
        bCancel = new Button();
        button2 = new Button();
        qwertyKeyboard1 = new QwertyKeyboard();
        edit1 = new Edit();
        lbPassword = new Label();
        lbUserName = new Label();
        passwordEdit1 = new PasswordEdit();
        bSignIn = new Button();
        button4 = new Button();
        button5 = new Button();
        button6 = new Button();
        button7 = new Button();

        
        lbCaption.setText("Sign in, using your user name and password");
        lbCaption.setThemeColorAspect(1);
        lbCaption.setThemeFontAspect(1);
        lbCaption.setName("lbCaption");
        lbCaption.setToolTipText("");
        add(lbCaption);
        lbCaption.setBounds(20, 70, 350, 30);

        // actionPerformed handles this command by calling reset on the application instead of
        // switching to another page.
        bCancel.setActionCommand("cancel");
        bCancel.setText("Cancel");
        bCancel.setName("bCancel");
        add(bCancel);
        bCancel.setBounds(200, 280, 140, 60);

        // The "signIn-" command matches no case in actionPerformed, so that method ignores it.
        // This hidden button only fills the user name through its own listener and clears the
        // password; the user still types the password and presses Sign in.
        button2.setActionCommand("signIn-");
        button2.setText("TEST - Admin");
        button2.setMargin(2);
        button2.setName("button2");
        button2.setVisible(false);
        button2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button2ActionPerformed(evt);
            }
        });
        add(button2);
        button2.setBounds(460, 190, 150, 30);

        qwertyKeyboard1.setName("qwertyKeyboard1");
        add(qwertyKeyboard1);
        qwertyKeyboard1.setBounds(10, 380, 360, 120);

        edit1.setThemeColorAspect(4);
        edit1.setName("edit1");
        add(edit1);
        edit1.setBounds(130, 140, 190, 50);

        lbPassword.setText("Password");
        lbPassword.setThemeColorAspect(4);
        lbPassword.setName("lbPassword");
        add(lbPassword);
        lbPassword.setBounds(20, 200, 120, 30);

        lbUserName.setText("User name");
        lbUserName.setThemeColorAspect(4);
        lbUserName.setName("lbUserName");
        add(lbUserName);
        lbUserName.setBounds(20, 150, 120, 30);

        passwordEdit1.setThemeColorAspect(4);
        passwordEdit1.setName("passwordEdit1");
        add(passwordEdit1);
        passwordEdit1.setBounds(130, 190, 190, 50);

        // actionPerformed matches this exact string to run signIn; renaming it without changing
        // that case leaves the button with no effect.
        bSignIn.setActionCommand("signIn");
        bSignIn.setBackground(new java.awt.Color(0, 102, 0));
        bSignIn.setText("Sign in");
        bSignIn.setThemeColors(false);
        bSignIn.setName("bSignIn");
        add(bSignIn);
        bSignIn.setBounds(40, 280, 140, 60);

        // Hidden like button2, and its "signIn-" command is also outside the switch; it only
        // prefills the Supervisor name.
        button4.setActionCommand("signIn-");
        button4.setText("TEST - Supervisor");
        button4.setMargin(2);
        button4.setName("button4");
        button4.setVisible(false);
        button4.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button4ActionPerformed(evt);
            }
        });
        add(button4);
        button4.setBounds(460, 220, 150, 30);

        button5.setActionCommand("signIn-");
        button5.setText("TEST - Escort");
        button5.setMargin(2);
        button5.setName("button5");
        button5.setVisible(false);
        button5.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button5ActionPerformed(evt);
            }
        });
        add(button5);
        button5.setBounds(460, 130, 150, 30);

        button6.setActionCommand("signIn-");
        button6.setText("TEST - Service");
        button6.setMargin(2);
        button6.setName("button6");
        button6.setVisible(false);
        button6.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button6ActionPerformed(evt);
            }
        });
        add(button6);
        button6.setBounds(460, 160, 150, 30);

        button7.setActionCommand("signIn-");
        button7.setText("TEST - Cashier");
        button7.setMargin(2);
        button7.setName("button7");
        button7.setVisible(false);
        button7.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                button7ActionPerformed(evt);
            }
        });
        add(button7);
        button7.setBounds(460, 100, 150, 30);
    }

    private void button4ActionPerformed(java.awt.event.ActionEvent evt) {
        edit1.setText("Supervisor");
        passwordEdit1.setText("");
    }

    private void button5ActionPerformed(java.awt.event.ActionEvent evt) {
        edit1.setText("Escort");
        passwordEdit1.setText("");
    }

    private void button6ActionPerformed(java.awt.event.ActionEvent evt) {
        edit1.setText("Service");
        passwordEdit1.setText("");
    }

    private void button2ActionPerformed(java.awt.event.ActionEvent evt) {
        edit1.setText("Admin");
        passwordEdit1.setText("");
    }

    private void button7ActionPerformed(java.awt.event.ActionEvent evt) {
        // The cashier test name is already lower case; signIn lower-cases every name anyway, so
        // "Kasjer" would produce the same secret.
        edit1.setText("kasjer");
        passwordEdit1.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A command matching neither case falls through the switch and nothing happens.
        switch (e.getActionCommand()) {
            case "cancel":
                RaspuiApplication.getApplication().reset();
                break;
            case "signIn":
                signIn();
                break;
        }
    }

    /**
     * Runs each time the page is displayed: focus goes to the user name so keyboard input lands
     * there, and the password is wiped while the previous user name stays.
     */
    @Override
    protected void justShown() {
        super.justShown();
        edit1.requestFocus();
        passwordEdit1.setText("");
    }

    private void signIn() {
        String uname = edit1.getText();
        String pwd = passwordEdit1.getText();
        // Example: name "Admin" with password p gives "admin:" followed by the hash of p, and
        // typing "ADMIN" yields the same string. The query matches only a row whose Secret equals
        // it exactly, so name and password are checked together in one lookup.
        String secret = uname.toLowerCase() + ":" + PasswordUtils.getPasswordHash(pwd);
        Recordset rsUser;
        Role role = null;
        try {
            // Any exception from the query, from reading the row or from Role.valueOf lands in the
            // catch block below, which shows the database message rather than the rejection
            // message.
            rsUser = DB.getDB().select("Operator", "Secret", secret);
            if (!rsUser.eof()) {
                role = Role.valueOf(rsUser.getValue("Role"));
            }
            if (rsUser.eof()) { // no such user
                Log.error("A user with name " + uname + " not found in the database");
                // All four rejection paths show this same dialog; only the log line records which
                // check failed.
                genericRejectionMessage();
                return;
            }
            if (rsUser.getDateTime("Deleted") != null) { // is deleted
                Log.error("A user with name " + uname + " is deleted");
                genericRejectionMessage();
                return;
            }
            if (role == null) {
                Log.error("A user with name " + uname + " has no assigned role");
                genericRejectionMessage();
                return;
            }
            // Whether a role may log in is decided by Role itself, so an existing, non-deleted
            // operator can still be refused here.
            if (!role.canLogIn()) {
                Log.error("A user with name " + uname + " have a role that is not permitted for log ins");
                genericRejectionMessage();
                return;
            }
        } catch (Exception ex) {
            Log.error("A user with name " + uname + " has hit the exception while logging in", ex);
            RaspuiApplication.getApplication().showMessage(Language.get("no user db", "User database could not be accessed now"),
                    Language.get("check later", "Check again later!"));
            return;
        }
        // log in the user and go to the service start page
        Service.open(role, uname, rsUser.getValue("OperatorId"));
        if (Service.getUserId() == null) { // the service row could not be written: no session
            RaspuiApplication.getApplication().showMessage(Language.get("no user db", "User database could not be accessed now"),
                    Language.get("check later", "Check again later!"));
            return;
        }
        // The start page is built only after Service.open succeeds, because its constructor reads
        // the session role to decide which buttons to show.
        RaspuiApplication.getMainFrame().getTouchScreen().switchToPage(new ServiceStartPage());
    }

    /**
     * Shared dialog for unknown, deleted, role-less or non-permitted users; its text gives no hint
     * which of these applied.
     */
    private void genericRejectionMessage() {
        RaspuiApplication.getApplication().showMessage(Language.get("no user", "User not found"),
                Language.get("check data", "Check if your data is provided correctly"));
    }
}
