/*
 * Menu page that opens ServiceDeviceInitPage for one of three devices. Each button passes fixed
 * device and hub ids, a device class and the prefix used for that device's database properties.
 * Close returns to the previous page and logs the return to the main service view.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.sdk.common.cash.BillRecycler;
import eu.prideno.sdk.common.cash.ChangeGiver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ServiceDevicesSetupPage extends ServicePage implements ZoneAccessAllowed {

    /** Creates new form Page */
    public ServiceDevicesSetupPage()
    {
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        btnClose = new Button();
        lbSection = new Label();
        btnChange = new Button();
        btnBill1 = new Button();
        btnBill2 = new Button();

        btnClose.setText("Close");
        btnClose.setActionCommand("cancel");
        btnClose.setName("btnClose");
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        add(btnClose);
        btnClose.setBounds(240, 440, 130, 60);

        lbSection.setText("Choose device to set-up");
        lbSection.setName("lbSection");
        lbSection.setThemeFontAspect(1);
        add(lbSection);
        lbSection.setBounds(10, 60, 210, 30);

        btnChange.setText("Change giver");
        btnChange.setActionCommand("cancel");
        btnChange.setName("btnChange");
        btnChange.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnChangeActionPerformed(evt);
            }
        });
        add(btnChange);
        btnChange.setBounds(30, 210, 150, 50);

        btnBill1.setText("Bill acceptor//recycler I");
        btnBill1.setActionCommand("cancel");
        btnBill1.setName("btnBill1");
        btnBill1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnBill1ActionPerformed(evt);
            }
        });
        add(btnBill1);
        btnBill1.setBounds(30, 110, 150, 50);

        btnBill2.setText("Bill acceptor//recycler II");
        btnBill2.setActionCommand("cancel");
        btnBill2.setName("btnBill2");
        btnBill2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnBill2ActionPerformed(evt);
            }
        });
        add(btnBill2);
        btnBill2.setBounds(30, 160, 150, 50);
    }

    private void btnCloseActionPerformed(ActionEvent evt)
    {
        // Navigation happens first; the log line records entering the main service view.
        goBack();
        Service.logOperation("Entering main service view");

    }

    private void btnChangeActionPerformed(ActionEvent evt)
    {
        // Device id 2 and hub id 2; the init page will write ChangeGiver.Device2ComPort and
        // ChangeGiver.Device2Enabled and update DeviceHub row 2.
        ServiceDeviceInitPage p = new ServiceDeviceInitPage(2, 2, ChangeGiver.class, "ChangeGiver.Device2");
        switchToPage(p);
    }

    private void btnBill1ActionPerformed(ActionEvent evt)
    {
        // Device id 1 and hub id 1 with the BillAcceptor.Device1 property prefix.
        ServiceDeviceInitPage p = new ServiceDeviceInitPage(1, 1, BillRecycler.class, "BillAcceptor.Device1");
        switchToPage(p);
    }

    private void btnBill2ActionPerformed(ActionEvent evt)
    {
        // The ids differ here: device id 4 with DeviceHub row 3, and properties under
        // BillAcceptor.Device4.
        ServiceDeviceInitPage p = new ServiceDeviceInitPage(4, 3, BillRecycler.class, "BillAcceptor.Device4");
        switchToPage(p);
    }

    // Variables declaration - do not modify
    private Button btnBill1;
    private Button btnBill2;
    private Button btnChange;
    /**
     * Leaves the setup menu; the device buttons instead switch to a new ServiceDeviceInitPage.
     */
    private Button btnClose;
    private Label lbSection;
    // End of variables declaration

}
