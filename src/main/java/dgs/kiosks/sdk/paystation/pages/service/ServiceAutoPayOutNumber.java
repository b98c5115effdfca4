/*
 * Lets a service user choose how many bills or coins to pay out from each cash container, then
 * passes those choices to the progress page. The constructor loads the containers with a positive
 * value. Each time the page is shown, listButtons fills a six-row grid with one CashContainerPanel
 * per container on the current page. Each row's entry field writes its capped count into the
 * shared valuesToSave map. The map outlives page switches, so rows rebuilt by Next or Previous
 * restore their entries. OK logs every entry and opens ServiceAutoPayOutProgressPage with the map
 * when it is non-empty.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public class ServiceAutoPayOutNumber extends ServicePage implements ZoneAccessAllowed {

    /**
     * Creates new form ServiceAutoPayOutNumber
     */
    public ServiceAutoPayOutNumber() {
        initComponents();
        // Only containers with a value above zero are kept. No rows are created here; listButtons
        // builds them from justShown each time the page is shown.
        cashContainers = DeviceDbConfig.getInstance(true).getCashContainers().stream()
                .filter(cc -> cc.getValue() > 0).collect(Collectors.toList());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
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
        labContainer = new Label();
        labValue = new Label();
        labCount = new Label();
        labToPayOut = new Label();
        labResult = new Label();

        labTitle.setText("Automatic pay out");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle"); // NOI18N
        add(labTitle);
        labTitle.setBounds(20, 70, 350, 30);

        btnSave.setActionCommand("cancel");
        btnSave.setText("OK");
        btnSave.setName("btnSave"); // NOI18N
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        add(btnSave);
        btnSave.setBounds(280, 380, 90, 60);

        labSubtitle.setText("Tap the container to declare the amount to pay out");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setName("labSubtitle"); // NOI18N
        add(labSubtitle);
        labSubtitle.setBounds(20, 100, 350, 21);

        list.setName("list"); // NOI18N
        list.setOpaque(false);
        // The row count of this grid is the page size that listButtons reads, so changing 6
        // changes how many containers each page holds.
        list.setLayout(new java.awt.GridLayout(6, 1));
        add(list);
        list.setBounds(20, 170, 350, 160);

        btnNext.setActionCommand("cancel");
        btnNext.setText("Next page");
        btnNext.setName("btnNext"); // NOI18N
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        add(btnNext);
        btnNext.setBounds(170, 440, 110, 60);

        btnPrev.setActionCommand("cancel");
        btnPrev.setText("Previous page");
        btnPrev.setName("btnPrev"); // NOI18N
        btnPrev.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrevActionPerformed(evt);
            }
        });
        add(btnPrev);
        btnPrev.setBounds(170, 380, 110, 60);

        numpadKeyboard1.setAllowFractions(false);
        numpadKeyboard1.setName("numpadKeyboard1"); // NOI18N
        add(numpadKeyboard1);
        numpadKeyboard1.setBounds(20, 330, 140, 160);

        btnCancel.setActionCommand("cancel");
        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(280, 440, 90, 60);

        // Header row. Each CashContainerPanel copies the preferred sizes of these labels so that
        // its cells line up under the headings.
        panel1.setName("panel1"); // NOI18N
        panel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));

        labContainer.setText("Container");
        labContainer.setName("labContainer"); // NOI18N
        labContainer.setPreferredSize(new java.awt.Dimension(80, 24));
        labContainer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                labContainerActionPerformed(evt);
            }
        });
        panel1.add(labContainer);

        labValue.setText("Value");
        labValue.setName("labValue"); // NOI18N
        labValue.setPreferredSize(new java.awt.Dimension(70, 24));
        panel1.add(labValue);

        labCount.setText("Count");
        labCount.setName("labCount"); // NOI18N
        labCount.setPreferredSize(new java.awt.Dimension(50, 24));
        panel1.add(labCount);

        labToPayOut.setText("To pay out");
        labToPayOut.setMaximumSize(new java.awt.Dimension(80, 21));
        labToPayOut.setMinimumSize(new java.awt.Dimension(80, 21));
        labToPayOut.setName("labToPayOut"); // NOI18N
        labToPayOut.setPreferredSize(new java.awt.Dimension(70, 24));
        panel1.add(labToPayOut);

        labResult.setText("Result");
        labResult.setName("labResult"); // NOI18N
        labResult.setPreferredSize(new java.awt.Dimension(50, 24));
        panel1.add(labResult);

        add(panel1);
        panel1.setBounds(20, 130, 350, 30);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
       // Writes one log line per declared container before choosing where to go. An empty map logs
       // nothing.
       valuesToSave.forEach((cc, val) -> Service.logOperation("Issued auto pay out of " + cc.getName() + " " + val + " pcs"));
       
       // A non-empty map goes to the progress page, which pays it out by number. With nothing
       // declared, the page exits through goBack(2), the same call Cancel makes.
       if(valuesToSave.size() > 0) {
           switchToPage(new ServiceAutoPayOutProgressPage(valuesToSave));
       }
       else {
           goBack(2);
       }
    }//GEN-LAST:event_btnSaveActionPerformed

    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
        pageNo++;
        listButtons();
    }//GEN-LAST:event_btnNextActionPerformed

    private void btnPrevActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPrevActionPerformed
        pageNo--;
        listButtons();
    }//GEN-LAST:event_btnPrevActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        Service.logOperation("Leaving auto pay out");
        goBack(2);
    }//GEN-LAST:event_btnCancelActionPerformed

    private void labContainerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_labContainerActionPerformed
    }//GEN-LAST:event_labContainerActionPerformed

    int pageNo = 0;

    int ccIndex = 0;

    /**
     * Holds the positive-value containers in the order DeviceDbConfig returned them. listButtons
     * pages through this list by index.
     */
    List<CashContainer> cashContainers;

    /**
     * One grid row for a container: name, unit value, current count, an entry field for the count
     * to pay out, and the count that would remain.
     */
    final class CashContainerPanel extends JPanel {

        private final CashContainer cashContainer;

        private final Label labelName;

        private final Label labelValue;

        private final Label labelCount;

        private final Edit edit;

        private final Label labelResult;

        private final boolean first;

        int cashIn;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Every row except the first on a page gets a gray line along its top edge as a
            // separator.
            if (!first) {
                g.setColor(Color.gray);
                g.drawLine(0, 0, getWidth() - 1, 0);
            }
        }

        public CashContainerPanel(CashContainer cashContainer, boolean first) {
            this.first = first;
            this.cashContainer = cashContainer;
            FlowLayout gl = new FlowLayout(FlowLayout.LEFT, 4, 0);
            setLayout(gl);
            setOpaque(false);

            labelName = new Label(Devices.getContainerNameLang(cashContainer.getName()));
            // The container value is divided by 100.0 before formatting, so a stored value of 500
            // is shown as 5 with the currency symbol.
            labelValue = new Label(Formats.getDecimalFormat().format(cashContainer.getValue() / 100.0) + " " + Formats.getCurrencySymbol());
            labelCount = new Label("" + cashContainer.getCount());
            edit = new Edit();
            labelResult = new Label("" + cashContainer.getCount());

            edit.setAlphabet("0123456789");

            // Restores an amount declared before the grid was rebuilt, so paging away and back
            // keeps entries. changeEdit then brings the result label up to date.
            Integer vts = valuesToSave.get(cashContainer);
            if (vts != null && vts != 0) {
                edit.setText(vts + "");
                changeEdit();
            }

            labelName.setPreferredSize(labContainer.getPreferredSize());
            labelValue.setPreferredSize(labValue.getPreferredSize());
            labelCount.setPreferredSize(labCount.getPreferredSize());
            edit.setPreferredSize(labToPayOut.getPreferredSize());
            labelResult.setPreferredSize(labResult.getPreferredSize());

            labelName.setTranslate(false);
            labelValue.setTranslate(false);
            labelCount.setTranslate(false);
            labelResult.setTranslate(false);

            add(labelName);
            add(labelValue);
            add(labelCount);
            add(edit);
            add(labelResult);

            edit.useInRuntime();
            labelName.useInRuntime();
            labelValue.useInRuntime();
            labelCount.useInRuntime();
            labelResult.useInRuntime();

            setPreferredSize(new Dimension(32, 32));

            // A press anywhere on the row moves focus to its entry field, so the whole row acts as
            // the tap target that the subtitle asks for.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    edit.requestFocus();
                }
            });

            edit.addActionListener(e -> {
                changeEdit();
            });
        }

        /**
         * Reads the entry field as a count, caps it at the container's current count, and records
         * it in valuesToSave. The container is removed when the result is zero or less. Example:
         * with count 12, an entry of 20 gives v = 12, stores 12 and shows 0 remaining. An entry of
         * 5 stores 5 and shows 7. An empty entry removes the container and shows 12. Text that
         * Integer.parseInt rejects throws NumberFormatException.
         */
        public void changeEdit() throws NumberFormatException {
            int v;
            if (edit.getText().isEmpty()) {
                v = 0;
            }
            else {
                v = Integer.parseInt(edit.getText());
            }

            if (v > cashContainer.getCount()) {
                v = cashContainer.getCount();
            }

            // Removing the container instead of storing 0 keeps the map limited to containers that
            // will pay out. btnSave relies on this when it checks the map's size.
            if (v <= 0) {
                valuesToSave.remove(cashContainer);
            }
            else {
                valuesToSave.put(cashContainer, v);
            }

            labelResult.setText(
                    "" + (cashContainer.getCount() - v));
        }

    }

    /**
     * Each show starts at the first page and rebuilds the rows from valuesToSave, so earlier
     * entries reappear.
     */
    @Override
    protected void justShown() {
        super.justShown();
        pageNo = 0;
        listButtons();
    }

    List<CashContainerPanel> cashContainerPanels = new ArrayList<>();

    /**
     * Maps each container to its declared count. It is shared by all rows across pages and handed
     * to the progress page by OK, and it only ever holds positive counts.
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
    private Label labToPayOut;
    private Label labValue;
    private JPanel list;
    private NumpadKeyboard numpadKeyboard1;
    private Panel panel1;
    // End of variables declaration//GEN-END:variables

    void listButtons() {
        // Rebuilds the grid for pageNo. Rows are taken from cashContainers starting at pageNo
        // times the grid's row count, until the page is full or the list ends.
        cashContainerPanels.clear();

        while (list.getComponentCount() > 0) {
            list.remove(0);
        }

        int panelsPerPage = ((GridLayout) list.getLayout()).getRows();

        int acIndexStart = pageNo * panelsPerPage;

        int acIndex = acIndexStart;
        boolean first = true;
        int i = 0;
        // Example with 8 containers and 6 rows: page 0 takes indices 0 to 5 and stops with acIndex
        // 5. Page 1 takes 6 and 7, then acIndex 8 reaches the end and breaks.
        while (cashContainerPanels.size() < panelsPerPage) {
            acIndex = acIndexStart + i++;

            if (acIndex >= cashContainers.size()) {
                break;
            }

            // Containers with a value of zero are skipped without filling a slot. Because i keeps
            // advancing, the loop still reaches the end of the list.
            if (cashContainers.get(acIndex).getValue() == 0) {
                continue;
            }

            CashContainerPanel panel = new CashContainerPanel(cashContainers.get(acIndex), first);
            list.add(panel);

            cashContainerPanels.add(panel);
            first = false;
        }

        btnPrev.setVisible(pageNo > 0);
        // Next is shown while the last index examined comes before the final container. In the
        // example, 5 < 7 on page 0 shows it, and 8 < 7 on page 1 hides it.
        btnNext.setVisible(acIndex < cashContainers.size() - 1);
        // The grid's children changed after layout, so the page is laid out again and repainted to
        // show the new rows.
        validate();
        invalidate();
        repaint();
    }

}
