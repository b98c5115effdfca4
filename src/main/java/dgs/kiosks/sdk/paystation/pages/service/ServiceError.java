/*
 * Error page that shows a message and its details, with a Close button that returns to the
 * previous page through goBack.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ServiceError extends ServicePage implements ZoneAccessAllowed {
    /**
     * The given message goes into the upper label and the details into the lower, larger one,
     * replacing their placeholder texts.
     */
    public ServiceError(String message, String details) {
        initComponents();
        label5.setText(message);
        label4.setText(details);
    }

    private void initComponents() {
        label2 = new Label();
        btnCancel2 = new Button();
        label4 = new Label();
        label5 = new Label();

        //---- label2 ----
        label2.setText("Error");
        label2.setThemeFontAspect(1);
        label2.setName("label2");
        add(label2);
        label2.setBounds(20, 70, 340, 30);

        //---- btnCancel2 ----
        btnCancel2.setActionCommand("cancel");
        btnCancel2.setText("Close");
        btnCancel2.setName("btnCancel2");
        btnCancel2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancel2ActionPerformed(evt);
            }
        });
        add(btnCancel2);
        btnCancel2.setBounds(240, 440, 130, 60);

        //---- label4 ----
        label4.setText("Details");
        label4.setThemeFontAspect(4);
        // Word breaking lets long details, such as exception messages, wrap inside the 110 pixel
        // high area.
        label4.setWordBreak(true);
        label4.setName("label4");
        add(label4);
        label4.setBounds(20, 140, 340, 110);

        //---- label5 ----
        label5.setText("Message");
        label5.setThemeFontAspect(4);
        label5.setName("label5");
        add(label5);
        label5.setBounds(20, 110, 340, 21);

    }

    /**
     * Closing just returns to the previous page; nothing is retried.
     */
    private void btnCancel2ActionPerformed(ActionEvent evt) {
        goBack();
    }

    private Label label2;
    private Button btnCancel2;
    private Label label4;
    private Label label5;
}
