/*
 * Writes the operator's replacement answers into the device cash configuration and then runs a
 * cash check for the containers involved. The constructor takes the container-to-answer map from
 * Service; justShown first applies each container answered true, then gathers their ids and passes
 * them to Service.checkCash. A container with a value of zero has its matching compound containers
 * emptied, and any other is set to its replacement count. The OK button logs the exit and resets
 * the whole application.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.devices.SwitchListener;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.common.logging.Log;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.CompoundCashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 * Saves the replaced containers and checks the cash
 */
public class ServiceEmptyAutoEndPage extends ServicePage implements ZoneAccessAllowed
{

	//<editor-fold defaultstate="collapsed" desc="variables">
	SwitchListener switchListener;
	/**
	 * Container mapped to whether the operator confirmed its replacement; fetched once, in the
	 * constructor.
	 */
	Map<CashContainer, Boolean> emptyContainers;
private Button btnOK;
private Label labInstruction;
private Label labTitle;
    // End of variables declaration
	//</editor-fold>

	public ServiceEmptyAutoEndPage()
	{
		initComponents();
		emptyContainers = Service.getEmptyContainers();
	}

	/**
	 * Only entries answered true change the configuration; containers answered false are left
	 * alone.
	 */
	private void saveEmptyOperation()
	{
		emptyContainers.forEach((cc, v) ->
		{
			if (v)
			{
				// A value of zero selects emptying; any other value (for example 5) selects
				// setting the state to the replacement count.
				if (cc.getValue() == 0)
				{
					emptyContainer(cc);
				}
				else
				{
					defaultContainer(cc);
				}
			}
		});
	}

	/**
	 * Finds the configured container with the same id and sets its state to the replacement count.
	 * An IOException is only logged, so the caller's loop carries on with the next container.
	 */
	public void defaultContainer(CashContainer cashContainer)
	{
		Log.info("Defaulting by " + cashContainer.getReplacementCount() + " " + cashContainer.getName());
		Service.logOperation("Replacing and defaulting " + cashContainer.getReplacementCount() + " " + cashContainer.getName());
		try
		{
			DeviceDbConfig cash = DeviceDbConfig.getInstance(false);
			cash.getCashContainer(cashContainer.getCashContainerId()).setState(cashContainer.getReplacementCount());
		}
		catch (IOException ex)
		{
			Log.error(ex);
		}
	}

	/**
	 * Empties every compound container whose id matches; if none match nothing changes. A failing
	 * empty() is logged and the scan goes on.
	 */
	public void emptyContainer(CashContainer cashcontainer)
	{
		Log.info("Emptying container: " + cashcontainer.toString());
		Service.logOperation("Replacing " + cashcontainer.toString());
		DeviceDbConfig cash = DeviceDbConfig.getInstance(false);
		cash.getCompoundCashContainers().forEach(
						(CompoundCashContainer ccc)
						->
		{
			if (ccc.getCashContainerId().equals(cashcontainer.getCashContainerId()))
			{
				try
				{
					ccc.empty();
				}
				catch (IOException ex)
				{
					Log.error(ex);
				}
			}
		});
	}

	@Override
	protected void justShown()
	{
		super.justShown();

		// Applied before the cash check so the check sees the updated container states.
		saveEmptyOperation();

		Service.logOperation("Check cash");
		// Ids of the containers answered true only; collecting into a Set merges duplicate ids.
		Set<String> involvedContainerIds = emptyContainers.keySet()
				.stream()
				.filter(cc -> emptyContainers.get(cc))
				.map(cc -> cc.getCashContainerId())
				.collect(Collectors.toSet());

		// When checkCash returns false, the instruction text is replaced with the message saying
		// nothing changed and no report will be printed.
		if (!Service.checkCash("Odsilenie automatyczne", involvedContainerIds))
		{
			labInstruction.setText("Nie dokonano żadnej zmiany. Raport nie zostanie wydrukowany.");
		}
	}

    private void initComponents() {//GEN-BEGIN:initComponents
        labTitle = new Label();
        labInstruction = new Label();
        btnOK = new Button();

        //---- labTitle ----
        labTitle.setText("Automatyczna wymiana kontener\u00f3w");
        labTitle.setName("labTitle");
        labTitle.setThemeFontAspect(1);
        labTitle.setTranslate(false);
        add(labTitle);
        labTitle.setBounds(16, 72, 330, 30);

        //---- labInstruction ----
        labInstruction.setText("Urz\u0105dzenie wykonuje pr\u00f3b\u0119 wydrukowania raportu. W przypadku braku mo\u017cliwo\u015bci otrzymania wydruku kopia raportu jest dost\u0119pna u operatora Billbird.");
        labInstruction.setName("labInstruction");
        labInstruction.setPreferredSize(new Dimension(180, 24));
        labInstruction.setTranslate(false);
        labInstruction.setWordBreak(true);
        add(labInstruction);
        labInstruction.setBounds(16, 152, 330, 160);

        //---- btnOK ----
        btnOK.setBackground(new Color(0, 102, 0));
        btnOK.setText("OK");
        btnOK.setToolTipText("");
        btnOK.setActionCommand("cancel");
        btnOK.setName("btnOK");
        btnOK.setThemeColors(false);
        btnOK.setTranslate(false);
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });
        add(btnOK);
        btnOK.setBounds(152, 352, 64, 60);
    }// </editor-fold>//GEN-END:initComponents

	private void btnOKActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnOKActionPerformed
	{//GEN-HEADEREND:event_btnOKActionPerformed
		Service.logOperation("Leaving auto emptying");
		// Logs the exit before resetting the application, which leaves this flow.
		RaspuiApplication.getApplication().reset();

	}//GEN-LAST:event_btnOKActionPerformed
}
