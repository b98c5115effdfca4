/*
 * Shows a paged list of the operator rows and an editor for one row, both working on the Operator
 * table through DB.getDB(). The list page reloads its operators on every show into a shared list,
 * and listButtons fills the panel from pageNo and btnsPerPage. Clicking an entry or "Add user"
 * switches to UserEditPage with that record or null. A save or delete there writes to the database
 * and goes back, and the list page then reads the table again. A failed database call shows a
 * message and leaves the current page in place.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Role;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.PasswordEdit;
import dgs.kiosks.sdk.ui.components.keyboards.QwertyKeyboard;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.utils.PasswordUtils;
import eu.prideno.db.DB;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;

/**
 * User management: lists the operators that are not deleted, seven per page, sorted by name. A
 * button opens the operator in the edit page; "Add user" opens it empty. Operators are never
 * removed from the table: a delete stamps Deleted, which sign-in rejects.
 */
public final class ServiceUserListPage extends ServicePage implements ZoneAccessAllowed {

    /** Creates new form ServiceUserListPage */
    public ServiceUserListPage() {
        initComponents();
    }

    /**
     * Zero-based page index. It is not reset in justShown, so coming back from the edit page shows
     * the same page again.
     */
    int pageNo = 0;
    /**
     * Must agree with the seven rows of the list panel's GridLayout. Changing one without the
     * other changes how the buttons are sized or laid out.
     */
    int btnsPerPage = 7;
    /**
     * Filled in place by justShown and read by listButtons. It holds only rows whose Deleted is
     * null, sorted case-insensitively by Name.
     */
    final List<Record> operators = new ArrayList<>();

    /**
     * Re-read on every show, so a change saved on the edit page appears on return.
     */
    @Override
    protected void justShown() {
        super.justShown();
        // Cleared first, so an IOException below leaves an empty list and listButtons then shows
        // no buttons rather than stale ones.
        operators.clear();
        try {
            DB.getDB().select("Operator").stream()
                    .filter(rec -> rec.getDateTime("Deleted") == null)
                    .sorted(Comparator.comparing(rec -> rec.getValue("Name").toLowerCase()))
                    .forEachOrdered(operators::add);
        } catch (IOException ex) {
            Log.error(ex);
            RaspuiApplication.getApplication().showMessage("User database could not be accessed now", "Check again later!");
        }
        // Runs on both the success and the failure path, so the buttons always reflect the current
        // contents of operators.
        listButtons();
    }

    void listButtons() {
        list.removeAll();
        // With 16 operators and pageNo 2, start is 14 and the loop adds indices 14 and 15. Next is
        // hidden because 21 is not below 16.
        int acIndexStart = pageNo * btnsPerPage;
        for (int i = acIndexStart; i < acIndexStart + btnsPerPage && i < operators.size(); i++) {
            list.add(new UserButton(operators.get(i)));
        }
        // Previous and Next are only visible when such a page exists, so their handlers never move
        // pageNo out of range at the moment of the click.
        btnPrev.setVisible(pageNo > 0);
        btnNext.setVisible(acIndexStart + btnsPerPage < operators.size());
        // Needed because the panel's children were replaced; without it the new buttons are not
        // laid out and the old ones stay painted.
        validate();
        repaint();
    }

    /**
     * One list entry per operator. It keeps the Record so the edit page receives the exact row
     * that was listed.
     */
    class UserButton extends Button {
        final Record operator;

        UserButton(Record operator) {
            this.operator = operator;
            // The text is built from row values, so it is shown as is instead of going through
            // translation.
            setTranslate(false);
            setText(operator.getValue("Name") + "  " + operator.getValue("DisplayName") + "  (" + operator.getValue("Role") + ")");
            setMargin(2);
            // The flag is set directly and the theme is attached in the constructor, while
            // useInRuntime below is left empty.
            runtimeUse = true;
            attachTheme();
        }

        public void useInRuntime() { }

        @Override
        public void click() {
            Service.logOperation("Editing user " + operator.getValue("Name"));
            // The edit page gets the same Record; after it goes back, justShown reloads the list
            // from the table.
            switchToPage(new UserEditPage(operator));
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */// <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        list = new JPanel();
        btnAdd = new Button();
        btnNext = new Button();
        btnPrev = new Button();
        btnCancel = new Button();
        labHeader = new Label();

        list.setName("list"); // NOI18N
        list.setOpaque(false);
        // Seven rows with any number of columns, matching btnsPerPage, so each page fills the
        // panel top to bottom.
        list.setLayout(new GridLayout(7, 0));
        add(list);
        list.setBounds(130, 110, 240, 390);

        btnAdd.setText("Add user");
        btnAdd.setName("btnAdd"); // NOI18N
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        add(btnAdd);
        btnAdd.setBounds(10, 250, 110, 60);

        btnNext.setText("Next page");
        btnNext.setName("btnNext"); // NOI18N
        btnNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pageNo++;
                listButtons();
            }
        });
        add(btnNext);
        btnNext.setBounds(10, 110, 110, 60);

        btnPrev.setText("Previous page");
        btnPrev.setName("btnPrev"); // NOI18N
        btnPrev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pageNo--;
                listButtons();
            }
        });
        add(btnPrev);
        btnPrev.setBounds(10, 170, 110, 60);

        btnCancel.setActionCommand("cancel");
        btnCancel.setText("Back");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Service.logOperation("Leaving user management");
                goBack();
            }
        });
        add(btnCancel);
        btnCancel.setBounds(10, 450, 110, 50);

        labHeader.setText("User management");
        labHeader.setThemeFontAspect(1);
        labHeader.setName("labHeader"); // NOI18N
        add(labHeader);
        labHeader.setBounds(10, 70, 360, 30);
    }// </editor-fold>

    private void btnAddActionPerformed(ActionEvent evt) {
        Service.logOperation("Adding a user");
        // A null record makes UserEditPage an insert form with the Delete button hidden.
        switchToPage(new UserEditPage(null));
    }

    private Button btnAdd;
    private Button btnCancel;
    private Button btnNext;
    private Button btnPrev;
    private Label labHeader;
    private JPanel list;

    /**
     * Adds (operator == null) or edits one Operator row. Secret is lower(name) + ":" + the password
     * hash, as sign-in looks it up, so a new password is needed for a new user and for a renamed
     * one; otherwise an empty password keeps the old secret.
     */
    public static class UserEditPage extends ServicePage implements ZoneAccessAllowed {

        /** The roles an operator can sign in with; the Role button cycles through them. */
        static final List<Role> ROLES = Arrays.stream(Role.values()).filter(Role::canLogIn).collect(Collectors.toList());
        private final Record operator;
        /**
         * Default for a new user; an existing operator overrides it with its stored role in the
         * constructor.
         */
        private Role role = Role.Cashier;

        public UserEditPage(Record operator) {
            this.operator = operator;
            initComponents();
            if (operator != null) {
                eName.setText(operator.getValue("Name"));
                eDisplayName.setText(operator.getValue("DisplayName"));
                // Role.valueOf throws IllegalArgumentException when the stored text matches no
                // constant, which would fail the page construction.
                role = Role.valueOf(operator.getValue("Role"));
            }
            // Delete is only reachable for an existing row, which is why btnDeleteActionPerformed
            // can use operator without a null check.
            btnDelete.setVisible(operator != null);
            btnRole.setText(role.name());
        }

        @Override
        protected void justShown() {
            super.justShown();
            // Puts focus on the name field on each show, so typing starts there.
            eName.requestFocus();
        }

        private void initComponents() {
            labTitle = new Label();
            labName = new Label();
            eName = new Edit();
            labDisplayName = new Label();
            eDisplayName = new Edit();
            labPassword = new Label();
            ePassword = new PasswordEdit();
            labRepeat = new Label();
            eRepeat = new PasswordEdit();
            labRole = new Label();
            btnRole = new Button();
            btnCancel = new Button();
            btnDelete = new Button();
            btnSave = new Button();
            qwertyKeyboard1 = new QwertyKeyboard();

            labTitle.setText(operator == null ? "New user" : "Edit user");
            labTitle.setThemeFontAspect(1);
            labTitle.setName("labTitle");
            add(labTitle);
            labTitle.setBounds(20, 60, 350, 30);

            labName.setText("User name");
            labName.setName("labName");
            add(labName);
            labName.setBounds(20, 100, 150, 30);

            eName.setName("eName");
            add(eName);
            eName.setBounds(170, 95, 200, 40);

            labDisplayName.setText("Display name");
            labDisplayName.setName("labDisplayName");
            add(labDisplayName);
            labDisplayName.setBounds(20, 140, 150, 30);

            eDisplayName.setName("eDisplayName");
            add(eDisplayName);
            eDisplayName.setBounds(170, 135, 200, 40);

            labPassword.setText("Password");
            labPassword.setName("labPassword");
            add(labPassword);
            labPassword.setBounds(20, 180, 150, 30);

            ePassword.setName("ePassword");
            add(ePassword);
            ePassword.setBounds(170, 175, 200, 40);

            labRepeat.setText("Repeat password");
            labRepeat.setName("labRepeat");
            add(labRepeat);
            labRepeat.setBounds(20, 220, 150, 30);

            eRepeat.setName("eRepeat");
            add(eRepeat);
            eRepeat.setBounds(170, 215, 200, 40);

            labRole.setText("Role");
            labRole.setName("labRole");
            add(labRole);
            labRole.setBounds(20, 260, 150, 30);

            btnRole.setTranslate(false);
            btnRole.setName("btnRole");
            btnRole.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Steps to the next role and wraps: with three roles, index 2 becomes 3 % 3 =
                    // 0. A role not in ROLES gives indexOf −1, so the first role is chosen.
                    role = ROLES.get((ROLES.indexOf(role) + 1) % ROLES.size());
                    btnRole.setText(role.name());
                }
            });
            add(btnRole);
            btnRole.setBounds(170, 255, 200, 40);

            btnCancel.setActionCommand("cancel");
            btnCancel.setText("Back");
            btnCancel.setName("btnCancel");
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    goBack();
                }
            });
            add(btnCancel);
            btnCancel.setBounds(10, 310, 110, 60);

            btnDelete.setText("Delete");
            btnDelete.setName("btnDelete");
            btnDelete.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    btnDeleteActionPerformed(evt);
                }
            });
            add(btnDelete);
            btnDelete.setBounds(135, 310, 110, 60);

            btnSave.setText("Save");
            btnSave.setName("btnSave");
            btnSave.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    btnSaveActionPerformed(evt);
                }
            });
            add(btnSave);
            btnSave.setBounds(260, 310, 110, 60);

            qwertyKeyboard1.setName("qwertyKeyboard1");
            add(qwertyKeyboard1);
            qwertyKeyboard1.setBounds(10, 380, 360, 120);
        }

        /**
         * Checks the form, then inserts or updates the row. Every refusal is a message and leaves
         * the page open.
         */
        private void btnSaveActionPerformed(ActionEvent evt) {
            // The name is trimmed but the password is used exactly as typed, spaces included.
            String name = eName.getText().trim();
            String pwd = ePassword.getText();
            // The comparison is case-sensitive: changing "anna" to "Anna" counts as a rename and
            // so demands a password that passes the strength check.
            boolean renamed = operator == null || !name.equals(operator.getValue("Name"));
            if (name.isEmpty()) {
                RaspuiApplication.getApplication().showMessage("Enter the user name");
                return;
            }
            // Runs before the strength check, so a mismatch is reported even when both fields are
            // weak.
            if (!pwd.equals(eRepeat.getText())) {
                RaspuiApplication.getApplication().showMessage("Passwords do not match");
                return;
            }
            // A kept name with an empty password skips the check and keeps the old Secret. A new
            // user or a rename always needs a password that isPassStrong accepts.
            if ((renamed || !pwd.isEmpty()) && !Service.isPassStrong(pwd)) {
                RaspuiApplication.getApplication().showMessage("Password too weak",
                        "At least 8 characters with a digit, a lower and an upper case letter");
                return;
            }
            try {
                // Only checked on a rename or insert. Rows with Deleted set are ignored, so a
                // deleted operator's name can be given to a new user.
                if (renamed && DB.getDB().select("Operator", "Name", name).stream()
                        .anyMatch(rec -> rec.getDateTime("Deleted") == null)) {
                    RaspuiApplication.getApplication().showMessage("This user name is already taken");
                    return;
                }
                // Insert for a new operator, otherwise an update keyed by the row's OperatorId, so
                // a rename changes the same row.
                var statement = operator == null ? DB.getDB().insert("Operator")
                        : DB.getDB().update("Operator", operator.getValue("OperatorId"));
                statement.addValue("Name", name)
                        .addValue("DisplayName", eDisplayName.getText().trim())
                        .addValue("Role", role);
                // Secret is left out of the statement when the password is empty, so an update
                // keeps the stored value.
                if (!pwd.isEmpty()) {
                    statement.addValue("Secret", name.toLowerCase() + ":" + PasswordUtils.getPasswordHash(pwd));
                }
                statement.execute();
                // Logged only after execute returned, so a failed write is not recorded as a
                // change.
                Service.logOperation((operator == null ? "Added user " : "Changed user ") + name + " (" + role + ")");
            } catch (IOException ex) {
                Log.error(ex);
                RaspuiApplication.getApplication().showMessage("User database could not be accessed now", "Check again later!");
                // Returning here keeps the form and its input, so the operator can retry without
                // retyping.
                return;
            }
            // Reached only after a successful write; the list page then reloads and shows the
            // change.
            goBack();
        }

        private void btnDeleteActionPerformed(ActionEvent evt) {
            try {
                // The row is kept and only stamped with the current time, so it drops out of the
                // list filter and the name-taken check. No confirmation is asked.
                DB.getDB().update("Operator", operator.getValue("OperatorId"))
                        .addValue("Deleted", DateTime.now())
                        .execute();
                Service.logOperation("Deleted user " + operator.getValue("Name"));
            } catch (IOException ex) {
                Log.error(ex);
                RaspuiApplication.getApplication().showMessage("User database could not be accessed now", "Check again later!");
                // On failure the edit page stays open and no deletion is logged.
                return;
            }
            goBack();
        }

        private Button btnCancel;
        private Button btnDelete;
        private Button btnRole;
        private Button btnSave;
        private Edit eDisplayName;
        private Edit eName;
        private PasswordEdit ePassword;
        private PasswordEdit eRepeat;
        private Label labDisplayName;
        private Label labName;
        private Label labPassword;
        private Label labRepeat;
        private Label labRole;
        private Label labTitle;
        private QwertyKeyboard qwertyKeyboard1;
    }
}
