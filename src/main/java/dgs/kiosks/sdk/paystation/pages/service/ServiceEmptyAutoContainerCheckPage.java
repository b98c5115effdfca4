/*
 * Runs the confirmation step of automatic container replacement, asking about one container at a
 * time whether it was replaced. When the page is shown, justShown copies the keys of
 * Service.getEmptyContainers() into a queue sorted with compareToName, records where the buttons
 * start and calls nextContainer. Each Yes or No answer reports the container on screen through
 * Service.containerReplaced with true or false, takes the next one from the queue and shows its
 * description in a single row. Once the queue is empty the page switches to
 * ServiceEmptyAutoSummaryPage, so an empty map goes straight to the summary.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.sdk.common.ushm.db.CashContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.JPanel;

/**
 *
 * Checking correctness of replacing containers
 */
public class ServiceEmptyAutoContainerCheckPage extends ServicePage implements ZoneAccessAllowed
{

	//<editor-fold defaultstate="collapsed" desc="variables">
	LinkedList<CashContainer> emptyContainers;
	/**
	 * Container currently on screen; null before the first one is shown and after the queue runs
	 * out.
	 */
	CashContainer currentCashContainer;
private Label LabInstruction1;
private Button btnNext;
private Button btnNo;
private Label labTitle;
private JPanel list;
    // End of variables declaration
	//</editor-fold>


	public ServiceEmptyAutoContainerCheckPage()
	{
        initComponents();
	}

    private void initComponents() {//GEN-BEGIN:initComponents
        labTitle = new Label();
        LabInstruction1 = new Label();
        btnNext = new Button();
        list = new JPanel();
        btnNo = new Button();

        //---- labTitle ----
        labTitle.setText("Automatyczna wyminana kontener\u00f3w");
        labTitle.setName("labTitle");
        labTitle.setThemeFontAspect(1);
        labTitle.setTranslate(false);
        add(labTitle);
        labTitle.setBounds(24, 72, 330, 30);

        //---- LabInstruction1 ----
        LabInstruction1.setText("Czy zasobnik wymieniony poni\u017cej zosta\u0142 wymieniony?");
        LabInstruction1.setName("LabInstruction1");
        LabInstruction1.setPreferredSize(new Dimension(180, 24));
        LabInstruction1.setTranslate(false);
        add(LabInstruction1);
        LabInstruction1.setBounds(24, 160, 368, 24);

        //---- btnNext ----
        btnNext.setBackground(new Color(0, 102, 0));
        btnNext.setText("Tak");
        btnNext.setActionCommand("cancel");
        btnNext.setName("btnNext");
        btnNext.setThemeColors(false);
        btnNext.setTranslate(false);
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        add(btnNext);
        btnNext.setBounds(112, 304, 70, 60);

        //======== list ========
        {
            list.setName("list");
            list.setOpaque(false);
            // Six rows by one column, but nextContainer clears the panel before each add, so only
            // the first row is ever filled.
            list.setLayout(new GridLayout(6, 1));
        }
        add(list);
        list.setBounds(20, 190, 340, 110);

        //---- btnNo ----
        btnNo.setBackground(new Color(160, 0, 0));
        btnNo.setText("Nie");
        btnNo.setActionCommand("cancel");
        btnNo.setName("btnNo");
        btnNo.setThemeColors(false);
        btnNo.setTranslate(false);
        btnNo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNoActionPerformed(evt);
            }
        });
        add(btnNo);
        btnNo.setBounds(200, 304, 72, 60);
    }// </editor-fold>//GEN-END:initComponents

	private void btnNextActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnNextActionPerformed
	{//GEN-HEADEREND:event_btnNextActionPerformed
		// Yes reports the shown container as replaced, then advances.
		nextContainer(true);

	}//GEN-LAST:event_btnNextActionPerformed

	private void btnNoActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnNoActionPerformed
	{//GEN-HEADEREND:event_btnNoActionPerformed
		// No reports the shown container as not replaced, then advances.
		nextContainer(false);
	}//GEN-LAST:event_btnNoActionPerformed

	/**
	 * Reports the current answer, moves the buttons, and either shows the next container or leaves
	 * for the summary.
	 */
	private void nextContainer(boolean emptied)
	{
		// Null on the first call from justShown, so that call reports nothing and only shows the
		// first container.
		if (currentCashContainer != null)
		{
			Service.containerReplaced(currentCashContainer, emptied);
		}

		// With displaceButtons starting true, the first call sets it to false and the buttons sit
		// at the recorded Y. The next answer moves them down by their height (Y 304, height 60
		// gives 364), and the answer after that moves them back.
		displaceButtons = !displaceButtons;
		btnNext.setLocation(btnNext.getX(), originalButtonsY + (displaceButtons ? originalButtonsHeight : 0));
		btnNo.setLocation(btnNo.getX(), originalButtonsY + (displaceButtons ? originalButtonsHeight : 0));

		// Drops the previous container's row so the grid holds only the current one.
		list.removeAll();
		// pollFirst removes the head of the queue and returns null once the queue is empty.
		currentCashContainer = emptyContainers.pollFirst();
		if (currentCashContainer == null)
		{
			Service.logOperation("Manual varification completed! Going to summary page.");
			switchToPage(new ServiceEmptyAutoSummaryPage());
			return;
		}
		CashContainerPanel panel = new CashContainerPanel(currentCashContainer);
		list.add(panel);

		// Lays the panel out again so the newly added row is shown.
		validate();
		invalidate();
		repaint();

	}

	/**
	 * Row for one container, showing its description under a gray separator line.
	 */
	final class CashContainerPanel extends JPanel
	{

		private final Label labelContainer;

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			//draw a line
			g.setColor(Color.gray);
			// A one-pixel line across the top edge; width minus one ends it on the last pixel
			// column.
			g.drawLine(0, 0, getWidth() - 1, 0);
		}

		public CashContainerPanel(CashContainer cashContainer)
		{
			FlowLayout gl = new FlowLayout(FlowLayout.LEFT, 2, 0);
			this.setLayout(gl);
			this.setOpaque(false);

			labelContainer = new Label(cashContainer.getDescription());
			labelContainer.setPreferredSize(new Dimension(480, 48));
			this.add(labelContainer);
			labelContainer.setTranslate(false);
			labelContainer.useInRuntime();

			// The parent's GridLayout stretches the row to its cell, so this preferred size does
			// not set the row's size there.
			this.setPreferredSize(new Dimension(32, 32));
		}
	}
	/**
	 * Starts true so that the toggle in the first nextContainer call leaves the buttons where they
	 * are.
	 */
	private boolean displaceButtons = true;
	private int originalButtonsY = 0;
	/**
	 * Placeholder until justShown reads the real button height.
	 */
	private int originalButtonsHeight = 20;

	@Override
	protected void justShown()
	{
		super.justShown();
		emptyContainers = Service.getEmptyContainers()
						.keySet()
						.stream()
						.sorted(CashContainer::compareToName)
						.collect(Collectors.toCollection(LinkedList::new));
		// Read before nextContainer runs, while the buttons are still at their designed position.
		originalButtonsY = btnNext.getY();
		originalButtonsHeight = btnNext.getHeight();
		// The current container is null on the first show, so the false flag reports nothing; the
		// call just shows the first container or jumps to the summary.
		nextContainer(false);
	}
}
