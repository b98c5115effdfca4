/*
 * Waits while the operator swaps cash containers, recording each swap reported by door switches or
 * by the cash acceptor. Both listeners are attached in justShown and detached in justHidden, so
 * they act only while this page is visible. Switches A, G and H mark the Cashbox, Hopper1x and
 * Hopper2x zones as replaced, switch B presses the door-closed button, and the acceptor's dropbox
 * register marks a container by device id. The door-closed button and Cancel both lead to
 * ServiceEmptyAutoSummaryPage, and proceed is shared with the start page.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.devices.SwitchAdapter;
import dgs.kiosks.sdk.devices.SwitchListener;
import dgs.kiosks.sdk.devices.Switches;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.sdk.common.Counter;
import eu.prideno.sdk.common.HardwareDevice;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.StateRegister;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *
 *  Replacing containers
 */
public class ServiceEmptyAutoReplacePage extends ServicePage implements ZoneAccessAllowed
{

	//<editor-fold defaultstate="collapsed" desc="variables">
	SwitchListener switchListener;

	/**
	 * The listener is built before initComponents assigns btnDoorClosed. It uses the button only
	 * when a switch fires, which can happen only after justShown attaches it, by which time the
	 * button exists.
	 */
	public ServiceEmptyAutoReplacePage()
	{
		switchListener = new SwitchAdapter()
		{
			@Override
			public void switchedOn(String switchId)
			{
				// Upper-casing makes "a" and "A" match; ids not listed here fall through and are
				// ignored.
				switch (switchId.toUpperCase())
				{
					case "A": // BA
						// Reports the zone by its name string and marks it as replaced.
						Service.containerZoneReplaced("Cashbox", true);
						break;
					case "B":
						// Goes through the same handler as a manual tap, so a switch and the
						// operator end up on the same path.
						btnDoorClosed.click();
						break;
					case "G":
						Service.containerZoneReplaced("Hopper1x", true);
						break;
					case "H":
						Service.containerZoneReplaced("Hopper2x", true);
						break;
				}
			}
		};
		initComponents();
	}

	/**
	 * Only state changes are acted on; counter updates are ignored.
	 */
	HardwareStateListener hsl = new HardwareStateListener()
	{
		@Override
		public void counterChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, Counter counter, int value)
		{
		}

		@Override
		public void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value)
		{

			// The value argument is not read, so every report on this register, whichever way it
			// changes, counts as a replacement.
			if (register == StateRegister.AcceptorDropboxDettached)
			{
				// Identifies the container by the acceptor's device id rather than by a zone name.
				Service.containerReplaced(deviceId, true);
			}
		}
	};
	//</editor-fold>

	@Override
	protected void justShown()
	{
		super.justShown();

		// Listeners are attached on each show and removed on hide.
		Switches.attachSwitchListener(switchListener);
		// Attached together with the switch listener and removed with it in justHidden.
		Devices.attachCashAcceptorStateListener(hsl);
	}

	@Override
	protected void justHidden()
	{
		super.justHidden();
		// Without detaching, switch B would still press the button of a page no longer shown and
		// switch pages again.
		Switches.detachSwitchListener(switchListener);
		Devices.dettachCashAcceptorStateListener(hsl);
	}

    private void initComponents() {//GEN-BEGIN:initComponents
        labTitle = new Label();
        labInstruction = new Label();
        btnCancel = new Button();
        LabInstruction1 = new Label();
        btnDoorClosed = new Button();

        //---- labTitle ----
        labTitle.setText("Automatyczna wymiana kontener\u00f3w");
        labTitle.setName("labTitle");
        labTitle.setThemeFontAspect(1);
        labTitle.setTranslate(false);
        add(labTitle);
        labTitle.setBounds(24, 72, 330, 30);

        //---- labInstruction ----
        labInstruction.setText("Prosz\u0119 wymieni\u0107 zasobniki z got\u00f3wk\u0105,");
        labInstruction.setName("labInstruction");
        labInstruction.setPreferredSize(new Dimension(180, 24));
        labInstruction.setTranslate(false);
        add(labInstruction);
        labInstruction.setBounds(24, 152, 330, 24);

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

        //---- LabInstruction1 ----
        LabInstruction1.setText("a nast\u0119pnie zamkn\u0105\u0107 drzwi.");
        LabInstruction1.setName("LabInstruction1");
        LabInstruction1.setPreferredSize(new Dimension(180, 24));
        LabInstruction1.setTranslate(false);
        add(LabInstruction1);
        LabInstruction1.setBounds(24, 184, 330, 24);

        //---- btnDoorClosed ----
        btnDoorClosed.setBackground(new Color(0, 102, 0));
        btnDoorClosed.setText("Potwierdzam zamkni\u0119cie drzwi");
        btnDoorClosed.setActionCommand("cancel");
        btnDoorClosed.setName("btnDoorClosed");
        btnDoorClosed.setThemeColors(false);
        btnDoorClosed.setTranslate(false);
        btnDoorClosed.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnDoorClosedActionPerformed(evt);
            }
        });
        add(btnDoorClosed);
        btnDoorClosed.setBounds(178, 280, 192, 60);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Leads to the same summary page as confirming the door closed; only the log lines differ.
	 */
	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnCancelActionPerformed
	{//GEN-HEADEREND:event_btnCancelActionPerformed
		Service.logOperation("Button cancel clicked!");
		Service.logOperation("Opening summary page!");
		switchToPage(new ServiceEmptyAutoSummaryPage());
	}//GEN-LAST:event_btnCancelActionPerformed


	private void btnDoorClosedActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnDoorClosedActionPerformed
	{//GEN-HEADEREND:event_btnDoorClosedActionPerformed
		
		proceed(this);		
	}//GEN-LAST:event_btnDoorClosedActionPerformed


	// moves on to the summary page
	public static void proceed(ServicePage origin)
	{
		Service.logOperation("Containers are replaced. Opening summary page");
		origin.switchToPage(new ServiceEmptyAutoSummaryPage());	
	}

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private Label LabInstruction1;
    private Button btnCancel;
    private Button btnDoorClosed;
    private Label labInstruction;
    private Label labTitle;
    // End of variables declaration//GEN-END:variables
	
}
