/*
 * Opens automatic container replacement and waits for the operator to open the device door. Each
 * time the page is shown it attaches a switch listener and calls Service.pushCash and then
 * Service.prepareEmptyContainers, and justHidden detaches the listener. Switch B turning off or
 * the confirmation button moves on to ServiceEmptyAutoReplacePage. Cancel skips that page and goes
 * through ServiceEmptyAutoReplacePage.proceed to the summary page.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.devices.SwitchAdapter;
import dgs.kiosks.sdk.devices.SwitchListener;
import dgs.kiosks.sdk.devices.Switches;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *
 * Starts the automatic replacement of containers
 */
public class ServiceEmptyAutoStartPage extends ServicePage implements ZoneAccessAllowed
{

	//<editor-fold defaultstate="collapsed" desc="variables">
	SwitchListener switchListener = new SwitchAdapter()
	{
		// Only switch B, matched case-insensitively, turning off counts as the door opening; other
		// switches and switch-on events are ignored.
		@Override
		public void switchedOff(String switchId)
		{
			if (switchId.equalsIgnoreCase("B"))
			{
				setDoorOpen();
			}
		}
	};
	//</editor-fold>

	public ServiceEmptyAutoStartPage()
	{
		initComponents();
	}

	@Override
	protected void justShown()
	{
		super.justShown();
		// Attached on each show so the door switch can move the flow forward while this page is
		// visible.
		Switches.attachSwitchListener(switchListener);

		// Called in this order on every show, before any later page in the flow reads
		// Service.getEmptyContainers.
		Service.pushCash();
		Service.prepareEmptyContainers();
	}

	@Override
	protected void justHidden()
	{
		super.justHidden();
		// Removed so a door switch event no longer switches pages once this page is hidden.
		Switches.detachSwitchListener(switchListener);

	}

	/**
	 * Both the door switch and the confirmation button end here, so both log and navigate the same
	 * way.
	 */
	private void setDoorOpen()
	{
		Service.logOperation("Door is open entering auto replace");
		switchToPage(new ServiceEmptyAutoReplacePage());
	}

    private void initComponents() {//GEN-BEGIN:initComponents
        labTitle = new Label();
        LabOpenDoor = new Label();
        btnOpenDoor = new Button();
        btnCancel = new Button();

        //---- labTitle ----
        labTitle.setText("Automatyczna wymiana kontener\u00f3w");
        labTitle.setToolTipText("");
        labTitle.setName("labTitle");
        labTitle.setThemeFontAspect(1);
        labTitle.setTranslate(false);
        add(labTitle);
        labTitle.setBounds(16, 72, 330, 30);

        //---- LabOpenDoor ----
        LabOpenDoor.setText("Prosz\u0119 otworzy\u0107 drzwi  urz\u0105dzenia:");
        LabOpenDoor.setName("LabOpenDoor");
        LabOpenDoor.setPreferredSize(new Dimension(180, 24));
        LabOpenDoor.setTranslate(false);
        add(LabOpenDoor);
        LabOpenDoor.setBounds(16, 136, 330, 24);

        //---- btnOpenDoor ----
        btnOpenDoor.setBackground(new Color(0, 102, 0));
        btnOpenDoor.setText("Potwierdzam otwarcie drzwi");
        btnOpenDoor.setToolTipText("");
        btnOpenDoor.setActionCommand("cancel");
        btnOpenDoor.setName("btnOpenDoor");
        btnOpenDoor.setThemeColors(false);
        btnOpenDoor.setTranslate(false);
        btnOpenDoor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOpenDoorActionPerformed(evt);
            }
        });
        add(btnOpenDoor);
        btnOpenDoor.setBounds(8, 200, 184, 60);

        //---- btnCancel ----
        btnCancel.setText("Anuluj");
        btnCancel.setActionCommand("cancel");
        btnCancel.setName("btnCancel");
        btnCancel.setTranslate(false);
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(20, 430, 90, 60);
    }// </editor-fold>//GEN-END:initComponents

	private void btnCancelActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnCancelActionPerformed
	{//GEN-HEADEREND:event_btnCancelActionPerformed
		// Skips the replace page and goes straight to the summary, logging that containers are
		// replaced as proceed always does.
		ServiceEmptyAutoReplacePage.proceed(this);	
	}//GEN-LAST:event_btnCancelActionPerformed

	private void btnOpenDoorActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnOpenDoorActionPerformed
	{//GEN-HEADEREND:event_btnOpenDoorActionPerformed
		// The manual path for when the door switch does not report the opening.
		setDoorOpen();

	}//GEN-LAST:event_btnOpenDoorActionPerformed

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private Label LabOpenDoor;
    private Button btnCancel;
    private Button btnOpenDoor;
    private Label labTitle;
    // End of variables declaration//GEN-END:variables
}
