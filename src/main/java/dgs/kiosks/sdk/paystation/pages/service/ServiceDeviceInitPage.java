/*
 * Helps bind a device to a serial port by watching for a port that appears while the user
 * reconnects the device. While the page is shown, a Swing timer lists the serial ports every two
 * seconds and compares them with the previous poll. A name missing from the earlier poll becomes
 * the candidate, is shown on screen and reveals Done. Done writes the port and an enabled flag to
 * database properties named from propertyBaseName. For a positive hub id it also stores the port
 * name in that DeviceHub row.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.common.logging.Log;
import eu.prideno.db.DB;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.TreeSet;

import javax.swing.Timer;

import jssc.SerialPortList;

/**
 * A "init device" page
 */
public class ServiceDeviceInitPage extends ServicePage implements ZoneAccessAllowed {

    private final int deviceId;
    private final int deviceHubId;
    private final Class<?> deviceClass;
    /**
     * Prefix for the property keys, so "ChangeGiver.Device2" gives "ChangeGiver.Device2ComPort"
     * and "ChangeGiver.Device2Enabled".
     */
    private final String propertyBaseName;

    /** Creates new form Page */
    public ServiceDeviceInitPage(int deviceId, int deviceHubId, Class<?> deviceClass, String propertyBaseName)
    {
        this.deviceId = deviceId;
        this.deviceHubId = deviceHubId;
        this.deviceClass = deviceClass;
        this.propertyBaseName = propertyBaseName;
        initComponents();
        // poll serial ports and offer any port that newly appeared since the previous poll
        timer = new Timer(2000, (s) -> {
            // On the first poll lastPortNames is null, so that poll only records the ports already
            // present and offers none of them.
            TreeSet<String> lastPortNames = portNames;
            portNames = new TreeSet<>();
            // info is reset to "" on every poll, so the label shows the port name followed by a
            // space.
            info = "";
            for (String portName : SerialPortList.getPortNames())
            {
                // If several new ports show up in one poll, the last one iterated becomes the
                // candidate.
                if (lastPortNames != null && !lastPortNames.contains(portName))
                {
                    candidate = portName;
                    lbSection1.setText(portName + " " + info);
                    btnDone.setVisible(true);
                }
                portNames.add(portName);
            }
        });
    }
    /**
     * Not reset when the page is shown again, so the first poll after a reshow compares against
     * the set from before hiding, and a port attached meanwhile is offered.
     */
    TreeSet<String> portNames = null;
    String candidate = null;
    String info = null;

    @Override
    protected void justShown()
    {
        timer.setRepeats(true);
        // Done stays hidden until a poll in this showing finds a new port.
        timer.start();
        btnDone.setVisible(false);
    }

    @Override
    protected void justHidden()
    {
        // Polling stops while the page is hidden and resumes from justShown.
        timer.stop();
    }

    Timer timer;

    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        btnClose = new Button();
        lbSection = new Label();
        lbSection1 = new Label();
        btnDone = new Button();

        btnClose.setBackground(new Color(153, 0, 0));
        btnClose.setText("Back");
        btnClose.setActionCommand("cancel");
        btnClose.setName("btnClose");
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        add(btnClose);
        btnClose.setBounds(10, 440, 130, 60);

        lbSection.setText("Disconnect and connect the device");
        lbSection.setName("lbSection");
        lbSection.setThemeFontAspect(1);
        add(lbSection);
        lbSection.setBounds(10, 60, 330, 30);

        lbSection1.setText("...");
        lbSection1.setName("lbSection1");
        lbSection1.setThemeFontAspect(1);
        add(lbSection1);
        lbSection1.setBounds(10, 130, 330, 30);

        btnDone.setText("Done");
        btnDone.setActionCommand("cancel");
        btnDone.setName("btnDone");
        btnDone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnDoneActionPerformed(evt);
            }
        });
        add(btnDone);
        btnDone.setBounds(240, 440, 130, 60);
    }

    private void btnCloseActionPerformed(ActionEvent evt)
    {
        goBack();
        Service.logOperation("Entering main service view");
    }

    private void btnDoneActionPerformed(ActionEvent evt)
    {
        // Done is visible only after a candidate was set. "COM" is removed, so "COM3" is stored as
        // "3", while a name without it, such as "/dev/ttyUSB0", is stored unchanged.
        DB.getDB().setProperty(propertyBaseName+"ComPort", candidate.replace("COM", ""));
        DB.getDB().setProperty(propertyBaseName+"Enabled", "true");
        // Hub ids of zero or below skip the DeviceHub update. An IOException from it is logged,
        // the property writes above stay, and the page stays open.
        if (deviceHubId > 0)
        {
            try {
                DB.getDB().update("DeviceHub", deviceHubId)
                        .addValue("CommDevice", candidate).execute();
            } catch (IOException ex) {
                Log.error(ex);
            }
        }
    }

    // Variables declaration - do not modify
    private Button btnClose;
    private Button btnDone;
    private Label lbSection;
    /**
     * Shows the detected port name, or "..." until a new port appears.
     */
    public Label lbSection1;
    // End of variables declaration

}
