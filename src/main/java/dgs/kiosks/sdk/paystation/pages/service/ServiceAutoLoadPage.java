package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.devices.CashAcceptListerner;
import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.sdk.common.Currency;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * "Auto load" page: the acceptors take cash while the page is shown, and each piece goes to the
 * recycler or hopper the device routes it to. CashAccept books every piece on its container; the
 * page lists the pieces and value per container, and the cash report of the change is printed when
 * the page is left.
 */
public class ServiceAutoLoadPage extends ServicePage implements ZoneAccessAllowed {

    /**
     * Pieces and value loaded per container name while this page was shown, sorted by name.
     */
    private final Map<String, int[]> loaded = new TreeMap<>();
    /**
     * Sum of every value passed to itemLoaded, over all containers. It is shown in labTotal and
     * logged when Done is pressed.
     */
    private int total = 0;

    /** Creates new form ServiceAutoLoadPage */
    public ServiceAutoLoadPage() {
        initComponents();
    }

    @Override
    protected void justShown() {
        super.justShown();
        // The baseline for the cash report is taken before the acceptors are switched on.
        Service.pushCash();
        Devices.startCashAccepting(new CashAcceptListerner() {
            @Override
            public void billStacked(int index, String container, int value, Currency currency) {
                Service.logOperation("Bill loaded into " + container + ", Value = " + value);
                itemLoaded(container, value);
            }

            @Override
            public void coinStacked(int index, String hopper, int value, Currency currency) {
                Service.logOperation("Coin loaded into " + hopper + ", Value = " + value);
                itemLoaded(hopper, value);
            }
        });
    }

    @Override
    protected void justHidden() {
        super.justHidden();
        // The acceptors are stopped before checkCash, so no piece is stacked after the cash report
        // is taken.
        Devices.stopCashAccepting();
        Service.checkCash("Auto load");
    }

    /**
     * Called on the event thread for every piece stacked; rebuilds the list of containers.
     */
    void itemLoaded(String container, int value) {
        // Each entry is {pieces, value}, created on the first piece for a container. Two pieces of
        // 20 into one recycler give {2, 40}.
        int[] countAndSum = loaded.computeIfAbsent(container, k -> new int[2]);
        countAndSum[0]++;
        countAndSum[1] += value;
        total += value;
        labTotal.setText(Formats.formatCurrency(total));
        // The whole grid is rebuilt from the map each time, so rows stay in name order. Each
        // container adds exactly three cells, one per column.
        list.removeAll();
        loaded.forEach((name, cs) -> {
            addCell(Devices.getContainerNameLang(name));
            addCell(cs[0] + " pcs");
            addCell(Formats.formatCurrency(cs[1]));
        });
        // Needed after removeAll and add, or the new cells are not laid out.
        validate();
        repaint();
    }

    private void addCell(String text) {
        Label l = new Label(text);
        // Container names and amounts are runtime text, not keys to translate.
        l.setTranslate(false);
        l.useInRuntime();
        list.add(l);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        labTitle = new Label();
        labSubtitle = new Label();
        labTotalKey = new Label();
        labTotal = new Label();
        list = new JPanel();
        btnDone = new Button();

        labTitle.setText("Automatic load");
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle"); // NOI18N
        add(labTitle);
        labTitle.setBounds(20, 70, 350, 30);

        labSubtitle.setText("Insert bills and coins, they load the recyclers and hoppers.");
        labSubtitle.setThemeFontAspect(4);
        labSubtitle.setWordBreak(true);
        labSubtitle.setName("labSubtitle"); // NOI18N
        add(labSubtitle);
        labSubtitle.setBounds(20, 100, 350, 40);

        labTotalKey.setText("Loaded");
        labTotalKey.setName("labTotalKey"); // NOI18N
        add(labTotalKey);
        labTotalKey.setBounds(20, 150, 150, 30);

        labTotal.setText("0");
        labTotal.setTranslate(false);
        labTotal.setThemeFontAspect(1);
        labTotal.setName("labTotal"); // NOI18N
        add(labTotal);
        labTotal.setBounds(170, 150, 200, 30);

        list.setName("list"); // NOI18N
        list.setOpaque(false);
        // Zero rows lets rows grow as needed. The three columns hold name, pieces and value in the
        // order addCell is called.
        list.setLayout(new GridLayout(0, 3));
        add(list);
        list.setBounds(20, 190, 350, 240);

        btnDone.setActionCommand("cancel");
        btnDone.setText("Done");
        btnDone.setName("btnDone"); // NOI18N
        btnDone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDoneActionPerformed(evt);
            }
        });
        add(btnDone);
        btnDone.setBounds(240, 440, 130, 60);
    }// </editor-fold>//GEN-END:initComponents

    private void btnDoneActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDoneActionPerformed
        // goBack leaves the page, and its justHidden then stops the acceptors and prints the
        // report.
        Service.logOperation("Leaving auto load, loaded " + total);
        goBack();
    }//GEN-LAST:event_btnDoneActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnDone;
    private Label labSubtitle;
    private Label labTitle;
    private Label labTotal;
    private Label labTotalKey;
    private JPanel list;
    // End of variables declaration//GEN-END:variables
}
