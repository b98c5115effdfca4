/*
 * Lets a service user declare how many pieces were put into each cash container other than those
 * named billbox or cashbox. Containers are shown six rows per page, and each row shows the name,
 * unit value, current count, an edit for the pieces to add and the resulting count. Typed numbers
 * are kept in valuesToSave, keyed by container. Rows are rebuilt by listButtons on every page
 * change and reload their number from that map, so values survive paging. OK logs every entry,
 * then raises each container's state and drains the map. Cancel clears the map. Showing the page
 * calls Service.pushCash and hiding it calls Service.checkCash.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.Panel;
import dgs.kiosks.sdk.ui.components.keyboards.NumpadKeyboard;

import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JPanel;

/**
 * A "Declarative load" page where the user declares the number of pieces that have been loaded into each relevant Cash Container.
 */
public class ServiceDeclarativeLoadPage extends ServicePage implements ZoneAccessAllowed {

    /** Creates new form Page */
    public ServiceDeclarativeLoadPage()
    {
        // Components are built first; cashContainers is only read by listButtons, which runs from
        // justShown and the paging buttons.
        initComponents();
        // The name test ignores case, so a container named "BillBox" or "CASHBOX" is left out as
        // well.
        cashContainers = DeviceDbConfig.getInstance(true).getCashContainers()
                .stream()
                .filter((cc) -> (!(cc.getName().equalsIgnoreCase("billbox") || cc.getName().equalsIgnoreCase("cashbox"))))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        labTitle = new Label();
        btnSave = new Button();
        labSubtitle = new Label();
        list = new JPanel();
        btnNext = new Button();
        btnPrev = new Button();
        numpadKeyboard1 = new NumpadKeyboard();
        btnCancel = new Button();
        panel1 = new Panel();
        labContainer = new Label();
        labValue = new Label();
        labCount = new Label();
        labToAdd = new Label();
        labResult = new Label();

        labTitle.setText("Declarative load");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle");
        add(labTitle);
        labTitle.setBounds(20, 70, 340, 30);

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

        labSubtitle.setText("Tap the container to declare the amounts to add.");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setName("labSubtitle");
        add(labSubtitle);
        labSubtitle.setBounds(20, 100, 350, 21);

        list.setName("list"); // NOI18N
        list.setOpaque(false);
        // listButtons takes the row count of this layout as the page size, so changing 6 here
        // changes the paging too.
        list.setLayout(new GridLayout(6, 1));
        add(list);
        list.setBounds(20, 170, 350, 160);

        btnNext.setActionCommand("cancel");
        btnNext.setText("Next page");
        btnNext.setName("btnNext");
        btnNext.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        btnNextActionPerformed(evt);
                    }
                });
        add(btnNext);
        btnNext.setBounds(170, 440, 110, 60);

        btnPrev.setActionCommand("cancel");
        btnPrev.setText("Previous page");
        btnPrev.setName("btnPrev");
        btnPrev.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        btnPrevActionPerformed(evt);
                    }
                });
        add(btnPrev);
        btnPrev.setBounds(170, 380, 110, 60);

        // Counts are whole pieces and each row edit accepts digits only, so the numpad offers no
        // fraction key.
        numpadKeyboard1.setAllowFractions(false);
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

        panel1.setName("panel1");
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));

        labContainer.setText("Container");
        labContainer.setName("labContainer");
        labContainer.setPreferredSize(new Dimension(80, 24));
        panel1.add(labContainer);

        labValue.setText("Value");
        labValue.setName("labValue");
        labValue.setPreferredSize(new Dimension(70, 24));
        panel1.add(labValue);

        labCount.setText("Count");
        labCount.setName("labCount");
        labCount.setPreferredSize(new Dimension(50, 24));
        panel1.add(labCount);

        labToAdd.setText("To add");
        labToAdd.setName("labToAdd");
        labToAdd.setPreferredSize(new Dimension(70, 24));
        panel1.add(labToAdd);

        labResult.setText("Result");
        labResult.setName("labResult");
        labResult.setPreferredSize(new Dimension(50, 24));
        panel1.add(labResult);

        add(panel1);
        panel1.setBounds(20, 130, 390, 30);
    }//GEN-END:initComponents

    private void btnSaveActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnSaveActionPerformed
    {//GEN-HEADEREND:event_btnSaveActionPerformed
        // Every entry is logged before any is saved, including zero entries, so the log lists the
        // declarations even when a later save fails.
        valuesToSave.forEach((cc, val) -> {
            Service.logOperation("Declared load of "+cc.getName()+" "+val+" pcs");
        });
        // An explicit Iterator is used so that it.remove() can drop saved entries during the loop
        // without a ConcurrentModificationException.
        for (Iterator<Map.Entry<CashContainer, Integer>> it = valuesToSave.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<CashContainer, Integer> e = it.next();
            CashContainer k = e.getKey();
            int v = e.getValue();
            try
            {
                // Zero entries are skipped, and the count is raised only by the declared number of
                // pieces. The added value is the unit value times the count, e.g. 3 pieces of
                // value 200 adds 600. A saved entry leaves the map, so it is not added again.
                if (v > 0)
                {
                    k.increaseState(v, (k.getValue() * v));
                }
                it.remove();
            }
            catch (Exception ex)
            {
                // The error page is shown and the save stops there: the entries after the failing
                // one are not saved and goBack is not reached. Entries saved before the failure
                // remain saved and are gone from the map, so a retry from this page adds only the
                // rest.
                switchToPage(new ServiceError("There was a problem whilst saving the declaration", ex.getMessage()));
                return;
            }
        }

        // Reached only when every entry was saved, so the map is empty when the page is left.
        goBack();
    }//GEN-LAST:event_btnSaveActionPerformed

    private void btnNextActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnNextActionPerformed
    {//GEN-HEADEREND:event_btnNextActionPerformed
        // No upper bound is needed here because listButtons hides btnNext on the last page.
        pageNo++;
        listButtons();
    }//GEN-LAST:event_btnNextActionPerformed

    private void btnPrevActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnPrevActionPerformed
    {//GEN-HEADEREND:event_btnPrevActionPerformed
        // btnPrev is hidden on page 0, so pageNo does not go below zero through this button.
        pageNo--;
        listButtons();
    }//GEN-LAST:event_btnPrevActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnCancelActionPerformed
    {//GEN-HEADEREND:event_btnCancelActionPerformed
        Service.logOperation("Leaving declarative load");
        // Clearing the map discards typed but unsaved numbers, so the next showing starts with
        // empty edits.
        valuesToSave.clear();
        goBack();
    }//GEN-LAST:event_btnCancelActionPerformed
    /**
     * Zero-based page index; listButtons multiplies it by the rows per page to find the first
     * container shown.
     */
    int pageNo = 0;
    int ccIndex = 0;
    /**
     * Filtered once in the constructor; later changes to the container configuration are not
     * picked up by this page.
     */
    List<CashContainer> cashContainers;

    /**
     * One row of the list, bound to a single container, whose typed number goes into the enclosing
     * page's valuesToSave.
     */
    final class CashContainerPanel extends JPanel
    {
        private final CashContainer cashContainer;
        private final Label labelName;
        private final Label labelValue;
        private final Label labelCount;
        private final Edit edit;
        private final Label labelResult;
        /**
         * Marks the top row of a page, which draws no separator line above itself.
         */
        private final boolean first;
        int cashIn;

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (!first)
            {
                g.setColor(Color.gray);
                g.drawLine(0, 0, getWidth()-1, 0);
            }
        }

        public CashContainerPanel(CashContainer cashContainer, boolean first)
        {
            this.first = first;
            this.cashContainer = cashContainer;
            FlowLayout gl = new FlowLayout(FlowLayout.LEFT,4,0);
            setLayout(gl);
            setOpaque(false);
            // Name, value and count are read when the row is created, and rows are rebuilt only by
            // listButtons.
            labelName = new Label(Devices.getContainerNameLang(cashContainer.getName()));
            // The value is divided by 100.0 before formatting, so a container value of 250 is
            // passed to the format as 2.5 and the currency symbol is appended after it.
            labelValue = new Label(Formats.getDecimalFormat().format(
                    cashContainer.getValue() / 100.0) + " "
                    + Formats.getCurrencySymbol());
            labelCount = new Label("" + cashContainer.getCount());
            edit = new Edit();
            labelResult = new Label("" + cashContainer.getCount());
            // With digits only, parseInt in changeEdit fails only on overflow: "3000000000" throws
            // NumberFormatException, which changeEdit passes on to its caller.
            edit.setAlphabet("0123456789");
            // A row rebuilt after paging restores its number from the map. This must come after
            // edit, labelResult and cashContainer are set, because changeEdit uses all three.
            // Absent and zero entries leave the edit empty and the result equal to the count.
            Integer vts = ServiceDeclarativeLoadPage.this.valuesToSave.get(cashContainer);
            if (vts != null && vts != 0)
            {
                edit.setText(""+vts);
                changeEdit();
            }

            labelName.setPreferredSize(new Dimension(180, 48));
            labelValue.setPreferredSize(new Dimension(180, 48));
            labelCount.setPreferredSize(new Dimension(100, 48));
            edit.setPreferredSize(new Dimension(140, 64));
            labelResult.setPreferredSize(new Dimension(100, 48));
            labelName.setTranslate(false);
            labelValue.setTranslate(false);
            labelCount.setTranslate(false);
            labelResult.setTranslate(false);
            add(labelName);
            add(labelValue);
            add(labelCount);
            add(edit);
            add(labelResult);
            edit.useInRuntime(); labelName.useInRuntime(); labelValue.useInRuntime(); labelCount.useInRuntime(); labelResult.useInRuntime();
            // GridLayout ignores preferred sizes and gives each of the six cells an equal share of
            // the list's 160 pixel height.
            setPreferredSize(new Dimension(32,32));
            // Tapping anywhere on the row moves focus to its edit.
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    edit.requestFocus();
                }

            });
            // valuesToSave changes only through changeEdit, which runs here on each action event
            // from the edit and once in the constructor when restoring.
            edit.addActionListener((ActionEvent e) -> {
                changeEdit();
            });
        }

        /**
         * Empty text stores 0, and the save skips zero entries. The result label shows the count
         * plus the typed number, so a count of 10 with 5 typed shows 15.
         */
        public void changeEdit() throws NumberFormatException
        {
            int v;
            if (edit.getText().isEmpty())
            {
                v = 0;
            }
            else
            {
                v = Integer.parseInt(edit.getText());
            }
            // A later number for the same container replaces the earlier one rather than adding to
            // it.
            valuesToSave.put(cashContainer, v);
            labelResult.setText(""+(cashContainer.getCount()+v));
        }

    }

    @Override
    protected void justShown()
    {
        super.justShown();
        // Each showing starts again at the first page. Values in valuesToSave not saved or
        // cancelled yet are kept between showings.
        pageNo = 0;
        listButtons();
        // pushCash here and checkCash in justHidden bracket the time the page is on screen.
        Service.pushCash();
    }

    @Override
    protected void justHidden()
    {
        super.justHidden();
        Service.checkCash("Declarative load");
    }

    /**
     * Rows of the current page only, cleared and refilled by listButtons.
     */
    List<CashContainerPanel> cashContainerPanels = new ArrayList<>();
    /**
     * Pieces to add per container, shared by all rows and pages. changeEdit fills it, a save
     * drains it and Cancel clears it.
     */
    HashMap<CashContainer, Integer> valuesToSave = new HashMap<>();
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnCancel;
    private Button btnNext;
    private Button btnPrev;
    private Button btnSave;
    private Label labContainer;
    private Label labCount;
    private Label labResult;
    private Label labSubtitle;
    private Label labTitle;
    private Label labToAdd;
    private Label labValue;
    private JPanel list;
    private NumpadKeyboard numpadKeyboard1;
    private Panel panel1;
    // End of variables declaration//GEN-END:variables

    void listButtons()
    {
        // The row list and the list panel are emptied together so that both hold only the rows of
        // the new page.
        cashContainerPanels.clear();
        while (list.getComponentCount() > 0) // clear existing panels
        {
            list.remove(0);
        }

        // number of panels that fit on one page
        int panelsPerPage = ((GridLayout) list.getLayout()).getRows();
        // create the list of panels for this page
        int acIndexStart = pageNo * panelsPerPage; // start cash container index
        int acIndex = acIndexStart;
        boolean first = true;
        // The loop stops once a page's worth of rows is built or when the container list runs out.
        for (int i = 0; cashContainerPanels.size() < panelsPerPage; i++)
        {
            acIndex = acIndexStart + i;
            if (acIndex >= cashContainers.size())
            {
                break;
            }
            CashContainerPanel panel = new CashContainerPanel(cashContainers.get(acIndex), first);
            list.add(panel);
            cashContainerPanels.add(panel);
            first = false;
        }
        // enable "previous page" button
        btnPrev.setVisible(pageNo > 0);
        // enable "next page" button
        btnNext.setVisible(acIndex < cashContainers.size() - 1);
        // The rows of the list panel were replaced, so the page is laid out again and redrawn.
        validate();
        invalidate();
        repaint();
    }

}
