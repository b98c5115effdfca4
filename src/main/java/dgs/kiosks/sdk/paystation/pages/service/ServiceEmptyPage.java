/*
 * Lets the operator tick the compound cash containers they emptied by hand, paging through the
 * list up to six rows at a time, and empties the ticked ones on OK. The container list is loaded
 * once in the constructor. listButtons builds the rows for the current pageNo. Every row reads and
 * writes the shared valuesToSave map, so ticks survive page changes. Showing the page resets it to
 * the first page and calls Service.pushCash, and hiding it calls Service.checkCash. Cancel drops
 * every choice, and OK empties each ticked container and shows ServiceError on the first failure.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Checkbox;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.Panel;
import dgs.kiosks.sdk.ui.components.keyboards.NumpadKeyboard;

import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.CompoundCashContainer;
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

import javax.swing.JPanel;

/**
 * Empty cash containers and at the same time declare what has been removed.
 *
 */
public class ServiceEmptyPage extends ServicePage implements ZoneAccessAllowed {

    /**
     * The widgets must exist before the list is read. The container list is fetched once per page
     * instance, so the list stays fixed for this instance's lifetime.
     */
    public ServiceEmptyPage() {
        initComponents();
        compoundCashContainers = DeviceDbConfig.getInstance(true).getCompoundCashContainers();
    }

    private void btnSaveActionPerformed(ActionEvent evt) {
        // Only containers whose checkbox was ticked are emptied; an entry set to false means it
        // was ticked and then unticked, and it is skipped. A saved entry leaves the map, so the
        // choice is not applied again.
        for (Iterator<Map.Entry<CashContainer, Boolean>> it = valuesToSave.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<CashContainer, Boolean> e = it.next();
            try {
                if (e.getValue()) {
                    e.getKey().empty();
                }
                // Removing through the iterator is what allows the entry to be dropped mid-loop
                // without a ConcurrentModificationException; unticked entries are removed as well.
                it.remove();
            } catch (Exception ex) {
                // On the first failure this switches to the error page and stops, so the
                // containers after it are not emptied and goBack is not reached.
                switchToPage(new ServiceError("There was a problem whilst saving the declaration", ex.getMessage()));
                return;
            }
        }

        // goBack is reached only when every entry was handled, so the map is empty by then.
        goBack();
    }

    /**
     * There is no bound check here; listButtons hides this button on the last page, so it cannot
     * move past the end.
     */
    private void btnNextActionPerformed(ActionEvent evt) {
        pageNo++;
        listButtons();
    }

    private void btnPrevActionPerformed(ActionEvent evt) {
        pageNo--;
        listButtons();
    }

    /**
     * Discarding the map means nothing is emptied and no ticks carry over if the page is shown
     * again.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        valuesToSave.clear();
        goBack();
    }

    /**
     * Zero-based page index; justShown resets it to 0 and the Next and Previous buttons move it by
     * one.
     */
    int pageNo = 0;
    int ccIndex = 0;
    List<CompoundCashContainer> compoundCashContainers;

    /**
     * One selectable row for a compound container: checkbox with its localized name, total value
     * and count.
     */
    final class CashContainerPanel extends JPanel {

        private final Label labelValue;
        private final Label labelCount;
        private final Checkbox checkboxEmpty;

        /**
         * The first row on a page draws no top line, so lines appear only between rows.
         */
        private final boolean first;
        int cashIn;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (!first) {
                g.setColor(Color.gray);
                g.drawLine(0, 0, getWidth() - 1, 0);
            }
        }

        public CashContainerPanel(CompoundCashContainer compoundCashContainer, boolean first) {
            this.first = first;
            FlowLayout gl = new FlowLayout();
            gl.setAlignment(FlowLayout.LEFT);
            gl.setHgap(4);
            gl.setVgap(0);
            setLayout(gl);
            setOpaque(false);

            checkboxEmpty = new Checkbox();
            // The value is divided by 100 before formatting, so 12345 is shown as 123.45 in the
            // app's decimal format followed by the currency symbol.
            labelValue = new Label(Formats.getDecimalFormat().format(compoundCashContainer.getValue() / 100.0) + " " + Formats.getCurrencySymbol());
            labelCount = new Label(compoundCashContainer.getCount() + "");

            checkboxEmpty.setText(Devices.getContainerNameLang(compoundCashContainer.getName()));

            // Restores an earlier tick when the page is revisited; a false or missing entry leaves
            // the checkbox in its initial state.
            Boolean vts = valuesToSave.get(compoundCashContainer);
            if (vts != null && vts) {
                checkboxEmpty.setSelected(vts);
            }

            checkboxEmpty.setPreferredSize(new Dimension(360, 64));

            labelValue.setPreferredSize(new Dimension(180, 48));
            labelCount.setPreferredSize(new Dimension(100, 48));

            add(checkboxEmpty);
            add(labelValue);
            add(labelCount);

            checkboxEmpty.setTranslate(false);
            labelValue.setTranslate(false);
            labelCount.setTranslate(false);

            checkboxEmpty.useInRuntime();
            labelValue.useInRuntime();
            labelCount.useInRuntime();

            setPreferredSize(new Dimension(32, 32));

            // Tapping anywhere on the row toggles the checkbox and records the choice.
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    checkboxEmpty.setSelected(!checkboxEmpty.isSelected());
                    // The choice is read after the toggle, so the map holds the checkbox's new
                    // state.
                    valuesToSave.put(compoundCashContainer, checkboxEmpty.isSelected());
                }
            });

            // Clicks handled by the checkbox itself are recorded here, keeping the map in step
            // with the box.
            checkboxEmpty.addActionListener(e -> {
                valuesToSave.put(compoundCashContainer, checkboxEmpty.isSelected());
            });

        }

    }

    /**
     * Ticks are kept across showings; only Cancel or a successful save clears them.
     */
    @Override
    protected void justShown() {
        super.justShown();
        pageNo = 0;
        listButtons();
        Service.pushCash();
    }

    /**
     * This runs whenever the page is hidden, including after OK, Cancel or a switch to the error
     * page.
     */
    @Override
    protected void justHidden() {
        super.justHidden();
        Service.checkCash("Declarative emptying");
    }

    /**
     * Rows currently on screen; listButtons clears and refills it, and its size is what the paging
     * loop counts.
     */
    List<CashContainerPanel> cashContainerPanels = new ArrayList<>();
    /**
     * Keyed by container; true means ticked. Lookups use the same objects held in
     * compoundCashContainers, so each row finds its own entry.
     */
    HashMap<CashContainer, Boolean> valuesToSave = new HashMap<>();

    private void initComponents() {
        labTitle = new Label();
        btnSave = new Button();
        labSubtitle = new Label();
        list = new JPanel();
        btnNext = new Button();
        btnPrev = new Button();
        numpadKeyboard1 = new NumpadKeyboard();
        btnCancel = new Button();
        panel1 = new Panel();
        labEmptyContainer = new Label();
        labValue = new Label();
        labCount = new Label();

        //---- labTitle ----
        labTitle.setText("Manual container replacement");
        labTitle.setName("labTitle");
        labTitle.setThemeFontAspect(1);
        add(labTitle);
        labTitle.setBounds(20, 70, 330, 30);

        //---- btnSave ----
        btnSave.setActionCommand("cancel");
        btnSave.setText("OK");
        btnSave.setName("btnSave");
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        add(btnSave);
        btnSave.setBounds(280, 380, 90, 60);

        //---- labSubtitle ----
        labSubtitle.setText("Tap the checkbox next to a container to declare it has been emptied");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setName("labSubtitle");
        add(labSubtitle);
        labSubtitle.setBounds(20, 100, 340, 21);

        //======== list ========
        {
            list.setName("list");
            list.setOpaque(false);
            // The row count set here is the page size that listButtons reads back.
            list.setLayout(new GridLayout(6, 1));
        }
        add(list);
        list.setBounds(20, 170, 340, 160);

        //---- btnNext ----
        btnNext.setActionCommand("cancel");
        btnNext.setText("Next page");
        btnNext.setName("btnNext");
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        add(btnNext);
        btnNext.setBounds(170, 440, 110, 60);

        //---- btnPrev ----
        btnPrev.setActionCommand("cancel");
        btnPrev.setText("Previous page");
        btnPrev.setName("btnPrev");
        btnPrev.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPrevActionPerformed(evt);
            }
        });
        add(btnPrev);
        btnPrev.setBounds(170, 380, 110, 60);

        //---- numpadKeyboard1 ----
        numpadKeyboard1.setName("numpadKeyboard1");
        add(numpadKeyboard1);
        numpadKeyboard1.setBounds(20, 330, 140, 160);

        //---- btnCancel ----
        btnCancel.setActionCommand("cancel");
        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(280, 440, 90, 60);

        //======== panel1 ========
        {
            panel1.setName("panel1");
            panel1.setLayout(new FlowLayout(
                FlowLayout.LEFT,
                4, 0));

            //---- labEmptyContainer ----
            labEmptyContainer.setText("Empty container");
            labEmptyContainer.setName("labEmptyContainer");
            labEmptyContainer.setPreferredSize(new Dimension(180, 24));
            panel1.add(labEmptyContainer);

            //---- labValue ----
            labValue.setText("Value");
            labValue.setName("labValue");
            labValue.setPreferredSize(new Dimension(90, 24));
            panel1.add(labValue);

            //---- labCount ----
            labCount.setText("Count");
            labCount.setName("labCount");
            labCount.setPreferredSize(new Dimension(50, 24));
            panel1.add(labCount);
        }
        add(panel1);
        panel1.setBounds(20, 130, 340, 30);

    }

    /**
     * Worked example with 14 containers and 6 rows: page 0 adds indices 0 to 5, ending with
     * acIndex 5, and 5 < 13 shows Next. Page 2 adds 12 and 13, then acIndex 14 stops the loop, and
     * 14 < 13 hides Next. With 12 containers, page 1 ends at acIndex 11 and 11 < 11 hides Next.
     */
    void listButtons() {
        cashContainerPanels.clear();

        while (list.getComponentCount() > 0) {
            list.remove(0);
        }

        // The page size follows the grid's row count rather than a separate constant.
        int panelsPerPage = ((GridLayout) list.getLayout()).getRows();
        int acIndexStart = pageNo*panelsPerPage;
        int acIndex=acIndexStart;
        boolean first = true;
        int i=0;
        
        // The loop ends when the page is full or the index passes the last container; with an
        // empty list it stops at once and no row is added.
        while (cashContainerPanels.size() < panelsPerPage) {
            acIndex = acIndexStart + i++;
            if (acIndex >= compoundCashContainers.size()) {
                break;
            }
            CashContainerPanel panel = new CashContainerPanel(compoundCashContainers.get(acIndex), first);
            list.add(panel);
            cashContainerPanels.add(panel);
            first = false;
        }

        // Previous shows on every page but the first; Next shows only while containers remain
        // after acIndex.
        btnPrev.setVisible(pageNo > 0);
        btnNext.setVisible(acIndex < (compoundCashContainers.size()-1));

        // The list's children changed, so layout and painting are redone for the new rows.
        validate();
        invalidate();
        repaint();
    }

    private Button btnCancel;
    private Button btnNext;
    private Button btnPrev;
    private Button btnSave;
    private Label labCount;
    private Label labEmptyContainer;
    private Label labSubtitle;
    private Label labTitle;
    private Label labValue;
    private JPanel list;
    private NumpadKeyboard numpadKeyboard1;
    private Panel panel1;
}
