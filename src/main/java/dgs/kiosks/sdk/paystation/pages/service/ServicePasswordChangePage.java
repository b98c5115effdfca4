/*
 * Lets the operator change the service password. The old password and the new one twice are typed
 * on an on-screen keyboard. OK passes the old and new values to Service.changePasswsord only when
 * both new entries match. Back returns to the previous page through goBack.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.PasswordEdit;
import dgs.kiosks.sdk.ui.components.keyboards.QwertyKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ServicePasswordChangePage extends ServicePage implements ZoneAccessAllowed {

    public ServicePasswordChangePage() {
        initComponents();
    }

    private void initComponents() {
        btnOK = new Button();
        btnCancel = new Button();
        labOld = new Label();
        labRepeat = new Label();
        eOld = new PasswordEdit();
        eNew2 = new PasswordEdit();
        eNew = new PasswordEdit();
        labNew = new Label();
        qwertyKeyboard1 = new QwertyKeyboard();
        labTitle = new Label();

        //---- btnOK ----
        btnOK.setActionCommand("cancel");
        btnOK.setText("OK");
        btnOK.setName("btnOK");
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });
        add(btnOK);
        btnOK.setBounds(230, 310, 140, 60);

        //---- btnCancel ----
        btnCancel.setActionCommand("cancel");
        btnCancel.setText("Back");
        btnCancel.setName("btnCancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(90, 310, 140, 60);

        //---- labOld ----
        labOld.setText("Password used to sign in");
        labOld.setName("labOld");
        add(labOld);
        labOld.setBounds(20, 140, 190, 30);

        //---- labRepeat ----
        labRepeat.setText("Repeat new password");
        labRepeat.setName("labRepeat");
        add(labRepeat);
        labRepeat.setBounds(20, 240, 190, 30);

        //---- eOld ----
        eOld.setName("eOld");
        add(eOld);
        eOld.setBounds(200, 130, 180, 50);

        //---- eNew2 ----
        eNew2.setName("eNew2");
        add(eNew2);
        eNew2.setBounds(200, 230, 180, 50);

        //---- eNew ----
        eNew.setName("eNew");
        add(eNew);
        eNew.setBounds(200, 180, 180, 50);

        //---- labNew ----
        labNew.setText("New password");
        labNew.setName("labNew");
        add(labNew);
        labNew.setBounds(20, 190, 190, 30);

        //---- qwertyKeyboard1 ----
        qwertyKeyboard1.setName("qwertyKeyboard1");
        // The on-screen keyboard fills the bottom strip below the buttons.
        add(qwertyKeyboard1);
        qwertyKeyboard1.setBounds(10, 380, 360, 120);

        //---- labTitle ----
        labTitle.setText("Password change");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle");
        add(labTitle);
        labTitle.setBounds(20, 70, 250, 30);

        
    }

    /**
     * The comparison is exact and case-sensitive; two empty new entries count as matching. On a
     * mismatch a message is shown and the Service is not called.
     */
    private void btnOKActionPerformed(ActionEvent evt) {
      if (!eNew.getText().equals(eNew2.getText())){
         RaspuiApplication.getApplication().showMessage("Has\u0142a r\u00f3\u017cni\u0105 si\u0119");
         return;
     }
     // After this call the page neither navigates away nor clears the fields.
     Service.changePasswsord(eOld.getText(), eNew.getText());
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        goBack();
    }

    /**
     * Focus goes to the old password field, so typing on the keyboard starts there each time the
     * page is shown.
     */
    @Override
    protected void justShown() {
         eOld.requestFocus();
    }

    private Button btnCancel;
    private Button btnOK;
    private dgs.kiosks.sdk.ui.components.Label labNew;
    private dgs.kiosks.sdk.ui.components.Label labOld;
    private dgs.kiosks.sdk.ui.components.Label labRepeat;
    private dgs.kiosks.sdk.ui.components.PasswordEdit eNew;
    private dgs.kiosks.sdk.ui.components.PasswordEdit eNew2;
    private dgs.kiosks.sdk.ui.components.PasswordEdit eOld;
    private QwertyKeyboard qwertyKeyboard1;
    private Label labTitle;
}
