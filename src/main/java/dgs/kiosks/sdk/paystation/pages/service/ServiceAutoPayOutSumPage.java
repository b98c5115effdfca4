/*
 * Lets a service user type an amount and starts an automatic pay out of it. The numpad and the
 * edit share the page, and the edit gets focus once it exists. On OK the text is read in one of
 * four ways: empty text leaves two pages back, text that does not parse is cleared and the page
 * stays, a zero amount leaves two pages back, and a positive amount in hundredths is handed to
 * ServiceAutoPayOutProgressPage. Cancel logs and leaves two pages back.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.keyboards.NumpadKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

/**
 * "Automatic pay out" page - user declares the total change to dispense.
 */
public class ServiceAutoPayOutSumPage extends ServicePage implements ZoneAccessAllowed {

    /** Creates new form ServiceAutoPayOutSumPage */
    public ServiceAutoPayOutSumPage() {
        initComponents();
        // The edit field is only assigned inside initComponents, so focusing it any earlier would
        // dereference null.
        edit.focus(); // set focus on the edit
    }

    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        labTitle = new Label();
        btnSave = new Button();
        labSum = new Label();
        numpadKeyboard1 = new NumpadKeyboard();
        btnCancel = new Button();
        edit = new Edit();
        labSubtitle = new Label();

        labTitle.setText("Automatic pay out");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle");
        add(labTitle);
        labTitle.setBounds(20, 70, 290, 30);

        // The listener below ignores this command string and always calls btnSaveActionPerformed,
        // the same way btnCancel's listener calls its own handler.
        btnSave.setActionCommand("cancel");
        btnSave.setText("OK");
        btnSave.setName("btnSave");
        btnSave.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        btnSaveActionPerformed(evt);
                    }
                });
        add(btnSave);
        btnSave.setBounds(280, 380, 90, 60);

        labSum.setText("SUM");
        labSum.setName("labSum");
        add(labSum);
        labSum.setBounds(20, 170, 120, 40);

        numpadKeyboard1.setName("numpadKeyboard1");
        add(numpadKeyboard1);
        numpadKeyboard1.setBounds(20, 330, 140, 160);

        btnCancel.setActionCommand("cancel");
        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel");
        btnCancel.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        btnCancelActionPerformed(evt);
                    }
                });
        add(btnCancel);
        btnCancel.setBounds(280, 440, 90, 60);

        // Only digits and the point can be typed, so no sign can be entered and a non-positive
        // amount can only come from zero values such as "0" or "0.00".
        edit.setAlphabet("0123456789.");
        edit.setName("edit");
        add(edit);
        edit.setBounds(140, 160, 160, 60);

        labSubtitle.setText("Declare the sum to be dispensed");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setName("labSubtitle");
        add(labSubtitle);
        labSubtitle.setBounds(20, 110, 340, 21);
    }

    @SuppressWarnings("unchecked")
    private void btnSaveActionPerformed(ActionEvent evt)
    {
        // An empty entry ends the flow the same way Cancel does, two pages back, without any pay
        // out being issued.
        if (edit.getText().isEmpty())
        {
            Service.logOperation("Leaving auto pay out - issued empty number");
            goBack(2);
            return;
        }
        // Converts the typed amount to hundredths by truncating toward zero, e.g. "12.34" gives
        // 1234, "0.29" gives 29 and "0.004" gives 0. A text such as "." or "1.2.3" passes the
        // alphabet but is no number: it is cleared and the page stays.
        int v;
        try
        {
            // The double-to-int cast clamps rather than wraps, so "30000000" gives 3000000000.0
            // and becomes 2147483647.
            v = (int) new BigDecimal(edit.getText()).movePointRight(2).doubleValue();
        }
        catch (NumberFormatException ex)
        {
            edit.setText("");
            return;
        }
        // A zero amount leaves two pages back with the same log text as the empty case.
        if (v <= 0)
        {
            goBack(2);
            Service.logOperation("Leaving auto pay out - issued empty number");
            return;
        }
        // go to the progress page
        Service.logOperation("Issued auto pay out of "+edit.getText());
        switchToPage(new ServiceAutoPayOutProgressPage(v));
    }

    @SuppressWarnings("unchecked")
    private void btnCancelActionPerformed(ActionEvent evt)
    {
        Service.logOperation("Leaving auto pay out");
        // Nothing has been sent to any device at this point, so leaving only needs the log entry
        // and the navigation.
        goBack(2);
    }

    // Variables declaration - do not modify

    private Button btnCancel;
    private Button btnSave;
    private Edit edit;
    private Label labSubtitle;
    private Label labSum;
    private Label labTitle;
    private NumpadKeyboard numpadKeyboard1;
    // End of variables declaration
}
