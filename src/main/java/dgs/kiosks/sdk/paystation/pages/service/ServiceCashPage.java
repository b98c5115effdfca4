/*
 * Shows a service cash report for the device's money containers: bill recycler slots, coin
 * hoppers, change-giver tubes, a cashbox and a billbox. The constructor builds a fixed-position
 * form, hides action buttons the current role may not use, and puts the configured currency symbol
 * on each denomination row. Each time the page is shown, justShown calls loadValues, which reads
 * the compound cash containers from DeviceDbConfig and fills each row by matching the container
 * name. The reveal button switches between coarse word levels and raw counts plus a capacity
 * column, and that choice is kept in lastReveal for later showings. The other buttons log an
 * operation and open another service page.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Formats;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.common.logging.Log;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.CompoundCashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A service page listing every container row with its denomination, fill level and capacity. Its
 * data labels start with design-time sample text, and loadValues overwrites that text for each
 * container it finds by name.
 */
public class ServiceCashPage extends ServicePage implements ZoneAccessAllowed {
    
    /**
     * Foreground colours applied by showLevel: clGood is green, clNorm is near-black and clBad is
     * red. They are static, so every instance of the page shares them.
     */
    static Color clGood = new Color(0.1f, 0.8f, 0.1f);
    static Color clNorm = new Color(0.1f, 0.1f, 0.1f);
    static Color clBad = new Color(0.8f, 0.1f, 0.1f);

    /**
     * Creates new form ServiceCashPage
     */
    public ServiceCashPage() {
        // This must run before anything else in the constructor, because every button and label
        // field is null until initComponents assigns it. The setVisible and setText calls below
        // would throw a NullPointerException if they came first.
        initComponents();
        
        // Control visibility of some components depending on access level.
        btnRevealValues.setVisible(Service.getRole().hasSupervisoryAccess());
        btnLoadByDeclaration.setVisible(Service.getRole().hasSupervisoryAccess());
        // Each button checks its own access level independently. Auto load needs cashier access
        // and pay out needs managerial access, while reveal, declarative load and emptying need
        // supervisory access. A role can therefore see any mix of these buttons, depending on
        // which checks it passes.
        btnAutoLoad.setVisible(Service.getRole().hasCashierAccess());
        btnPayOut.setVisible(Service.getRole().hasManagerialAccess());
        btnEmpty.setVisible(Service.getRole().hasSupervisoryAccess());
        // The symbol is read once and written to all eleven currency labels (three hoppers, two
        // recyclers, six tubes), replacing the "PLN" sample text set in initComponents. The
        // cashbox and billbox rows have no currency label, so they get no symbol.
        String sym = Formats.getCurrencySymbol();
        labelHopper1Currency.setText(sym);
        labelHopper2Currency.setText(sym);
        labelHopper3Currency.setText(sym);
        labelRecycler1Currency.setText(sym);
        labelRecycler2Currency.setText(sym);
        labelTube1Currency.setText(sym);
        labelTube2Currency.setText(sym);
        labelTube3Currency.setText(sym);
        labelTube4Currency.setText(sym);
        labelTube5Currency.setText(sym);
        labelTube6Currency.setText(sym);
        
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any is configured, so the listeners and add calls
        // below only ever refer to existing objects. Components are then placed with absolute
        // setBounds coordinates: x=24 for names, 136 for values, 184 for currency and 224 for
        // levels, in rows 16 pixels apart.
        recycler2Name = new Label();
        labTitle = new Label();
        labelBillRecycler = new Label();
        labBillBox = new Label();
        recycler1Name = new Label();
        hopper2Name = new Label();
        labelCoinHoppers = new Label();
        hopper1Name = new Label();
        labelHopper2Currency = new Label();
        labelHopper1Currency = new Label();
        labelRecycler2Currency = new Label();
        labelState = new Label();
        labelHopper1Value = new Label();
        labelRecycler2Value = new Label();
        labelHopper2Value = new Label();
        labelBillboxValue = new Label();
        labelRecycler1Value = new Label();
        labelRecycler1Currency = new Label();
        labelBillboxLevel = new Label();
        labelRecycler2Level = new Label();
        labelHopper1Level = new Label();
        labelHopper2Level = new Label();
        labelRecycler1Level = new Label();
        btnCancel = new Button();
        labelHoppersState = new Label();
        btnLoadByDeclaration = new Button();
        btnAutoLoad = new Button();
        btnPayOut = new Button();
        btnRevealValues = new Button();
        label66 = new Label();
        panelCapacities = new JPanel();
        labelBillboxCapacity = new Label();
        labelRecycler2Capacity = new Label();
        labelCapacity = new Label();
        labelHopper2Capacity = new Label();
        labelRecycler1Capacity = new Label();
        labelHopper1Capacity = new Label();
        labelHopper3Capacity = new Label();
        labelTube3Capacity = new Label();
        labelTube2Capacity = new Label();
        labelTube5Capacity = new Label();
        labelTube6Capacity = new Label();
        labelTube1Capacity = new Label();
        labelTube4Capacity = new Label();
        labelCashboxCapacity = new Label();
        hopper3Name = new Label();
        labelHopper3Currency = new Label();
        labelHopper3Value = new Label();
        labelHopper3Level = new Label();
        labelChangeGiver = new Label();
        tube2Name = new Label();
        tube1Name = new Label();
        tube4Name = new Label();
        tube3Name = new Label();
        tube6Name = new Label();
        tube5Name = new Label();
        labelTube6Currency = new Label();
        labelTube5Currency = new Label();
        labelTube4Currency = new Label();
        labelTube3Currency = new Label();
        labelTube2Currency = new Label();
        labelTube1Currency = new Label();
        labelTube2Value = new Label();
        labelTube3Value = new Label();
        labelTube1Value = new Label();
        labelTube5Value = new Label();
        labelTube6Value = new Label();
        labelTube4Value = new Label();
        labelTube1Level = new Label();
        labelTube2Level = new Label();
        labelTube3Level = new Label();
        labelTube4Level = new Label();
        labelTube5Level = new Label();
        labelTube6Level = new Label();
        cashBoxName = new Label();
        labelCashboxValue = new Label();
        labelCashboxLevel = new Label();
        label64 = new Label();
        btnEmpty = new Button();
        btnEmpty2 = new Button();

        // The name, heading and title labels keep their text for the life of the page. loadValues
        // only writes the value, level and capacity labels.
        recycler2Name.setText("Recycler #2"); // NOI18N
        recycler2Name.setName("recycler2Name"); // NOI18N
        add(recycler2Name);
        recycler2Name.setBounds(24, 136, 110, 16);

        labTitle.setText("Cash report"); // NOI18N
        labTitle.setThemeFontAspect(1);
        labTitle.setName("labTitle"); // NOI18N
        add(labTitle);
        labTitle.setBounds(16, 56, 240, 24);

        // Headings and container names leave the Label translation setting at its default. The
        // number, symbol and level labels further down switch it off with setTranslate(false).
        labelBillRecycler.setText("Bill recycler"); // NOI18N
        labelBillRecycler.setThemeFontAspect(4);
        labelBillRecycler.setName("labelBillRecycler"); // NOI18N
        add(labelBillRecycler);
        labelBillRecycler.setBounds(16, 88, 240, 16);

        labBillBox.setText("Cashbox"); // NOI18N
        labBillBox.setName("labBillBox"); // NOI18N
        // The click on the cashbox name is routed to labBillBoxActionPerformed, which has an empty
        // body.
        labBillBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                labBillBoxActionPerformed(evt);
            }
        });
        add(labBillBox);
        labBillBox.setBounds(24, 104, 110, 16);

        recycler1Name.setText("Recycler #1"); // NOI18N
        recycler1Name.setName("recycler1Name"); // NOI18N
        add(recycler1Name);
        recycler1Name.setBounds(24, 120, 110, 16);

        hopper2Name.setText("Hopper #2"); // NOI18N
        hopper2Name.setName("hopper2Name"); // NOI18N
        add(hopper2Name);
        hopper2Name.setBounds(24, 192, 110, 16);

        labelCoinHoppers.setText("Coin hoppers"); // NOI18N
        labelCoinHoppers.setThemeFontAspect(4);
        labelCoinHoppers.setName("labelCoinHoppers"); // NOI18N
        add(labelCoinHoppers);
        labelCoinHoppers.setBounds(16, 160, 210, 16);

        hopper1Name.setText("Hopper #1"); // NOI18N
        hopper1Name.setName("hopper1Name"); // NOI18N
        add(hopper1Name);
        hopper1Name.setBounds(24, 176, 110, 16);

        // Currency labels start as "PLN" only until the constructor replaces them with
        // Formats.getCurrencySymbol().
        labelHopper2Currency.setText("PLN"); // NOI18N
        labelHopper2Currency.setTranslate(false);
        labelHopper2Currency.setName("labelHopper2Currency"); // NOI18N
        add(labelHopper2Currency);
        labelHopper2Currency.setBounds(184, 192, 40, 16);

        labelHopper1Currency.setText("PLN"); // NOI18N
        labelHopper1Currency.setTranslate(false);
        labelHopper1Currency.setName("labelHopper1Currency"); // NOI18N
        add(labelHopper1Currency);
        labelHopper1Currency.setBounds(184, 176, 40, 16);

        labelRecycler2Currency.setText("PLN"); // NOI18N
        labelRecycler2Currency.setTranslate(false);
        labelRecycler2Currency.setName("labelRecycler2Currency"); // NOI18N
        add(labelRecycler2Currency);
        labelRecycler2Currency.setBounds(184, 136, 40, 16);

        labelState.setText("State"); // NOI18N
        labelState.setName("labelState"); // NOI18N
        add(labelState);
        labelState.setBounds(224, 72, 50, 16);

        // The denomination texts such as "0.20" are sample values. showValue overwrites each one
        // from the matching container's getValue() when loadValues runs.
        labelHopper1Value.setText("0.20"); // NOI18N
        labelHopper1Value.setTranslate(false);
        labelHopper1Value.setName("labelHopper1Value"); // NOI18N
        add(labelHopper1Value);
        labelHopper1Value.setBounds(136, 176, 50, 16);

        labelRecycler2Value.setText("50.00"); // NOI18N
        labelRecycler2Value.setTranslate(false);
        labelRecycler2Value.setName("labelRecycler2Value"); // NOI18N
        add(labelRecycler2Value);
        labelRecycler2Value.setBounds(136, 136, 50, 16);

        labelHopper2Value.setText("2.00"); // NOI18N
        labelHopper2Value.setTranslate(false);
        labelHopper2Value.setName("labelHopper2Value"); // NOI18N
        add(labelHopper2Value);
        labelHopper2Value.setBounds(136, 192, 50, 16);

        // Nothing in loadValues writes a value for the "Billbox" container, so this label keeps
        // "n/a" permanently.
        labelBillboxValue.setText("n/a"); // NOI18N
        labelBillboxValue.setTranslate(false);
        labelBillboxValue.setName("labelBillboxValue"); // NOI18N
        add(labelBillboxValue);
        labelBillboxValue.setBounds(136, 104, 50, 16);

        labelRecycler1Value.setText("10.00"); // NOI18N
        labelRecycler1Value.setTranslate(false);
        labelRecycler1Value.setName("labelRecycler1Value"); // NOI18N
        add(labelRecycler1Value);
        labelRecycler1Value.setBounds(136, 120, 50, 16);

        labelRecycler1Currency.setText("PLN"); // NOI18N
        labelRecycler1Currency.setTranslate(false);
        labelRecycler1Currency.setName("labelRecycler1Currency"); // NOI18N
        add(labelRecycler1Currency);
        labelRecycler1Currency.setBounds(184, 120, 40, 16);

        // Level labels show sample words until the first loadValues. After that, showLevel sets
        // both their text (a word or a count) and their foreground colour on every reload.
        labelBillboxLevel.setText("low"); // NOI18N
        labelBillboxLevel.setThemeColorAspect(2);
        labelBillboxLevel.setTranslate(false);
        labelBillboxLevel.setName("labelBillboxLevel"); // NOI18N
        add(labelBillboxLevel);
        labelBillboxLevel.setBounds(224, 104, 100, 16);

        labelRecycler2Level.setText("low"); // NOI18N
        labelRecycler2Level.setThemeColorAspect(3);
        labelRecycler2Level.setTranslate(false);
        labelRecycler2Level.setName("labelRecycler2Level"); // NOI18N
        add(labelRecycler2Level);
        labelRecycler2Level.setBounds(224, 136, 100, 16);

        labelHopper1Level.setText("low"); // NOI18N
        labelHopper1Level.setThemeColorAspect(3);
        labelHopper1Level.setTranslate(false);
        labelHopper1Level.setName("labelHopper1Level"); // NOI18N
        add(labelHopper1Level);
        labelHopper1Level.setBounds(224, 176, 100, 16);

        labelHopper2Level.setText("low"); // NOI18N
        labelHopper2Level.setThemeColorAspect(3);
        labelHopper2Level.setTranslate(false);
        labelHopper2Level.setName("labelHopper2Level"); // NOI18N
        add(labelHopper2Level);
        labelHopper2Level.setBounds(224, 192, 100, 16);

        labelRecycler1Level.setText("low"); // NOI18N
        labelRecycler1Level.setThemeColorAspect(3);
        labelRecycler1Level.setTranslate(false);
        labelRecycler1Level.setName("labelRecycler1Level"); // NOI18N
        add(labelRecycler1Level);
        labelRecycler1Level.setBounds(224, 120, 100, 16);

        // Several buttons below share the action command "cancel". Each one has its own anonymous
        // listener calling its own handler, so the command string plays no part in choosing what
        // runs.
        btnCancel.setActionCommand("cancel");
        btnCancel.setText("Back"); // NOI18N
        btnCancel.setMargin(8);
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        add(btnCancel);
        btnCancel.setBounds(272, 448, 104, 56);

        labelHoppersState.setThemeColorAspect(1);
        labelHoppersState.setTranslate(false);
        labelHoppersState.setName("labelHoppersState"); // NOI18N
        add(labelHoppersState);
        labelHoppersState.setBounds(136, 160, 90, 16);

        // Declarative load is shown only to supervisory roles, as set in the constructor. A press
        // logs the action and opens ServiceDeclarativeLoadPage.
        btnLoadByDeclaration.setActionCommand("cancel");
        btnLoadByDeclaration.setText("Declarative load"); // NOI18N
        btnLoadByDeclaration.setMargin(8);
        btnLoadByDeclaration.setName("btnLoadByDeclaration"); // NOI18N
        btnLoadByDeclaration.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoadByDeclarationActionPerformed(evt);
            }
        });
        add(btnLoadByDeclaration);
        btnLoadByDeclaration.setBounds(136, 392, 136, 56);

        // Auto load sits at bottom-left and is visible to cashier-level roles. Its handler opens
        // ServiceAutoLoadPage.
        btnAutoLoad.setActionCommand("cancel");
        btnAutoLoad.setText("Auto load"); // NOI18N
        btnAutoLoad.setMargin(8);
        btnAutoLoad.setName("btnAutoLoad"); // NOI18N
        btnAutoLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAutoLoadActionPerformed(evt);
            }
        });
        add(btnAutoLoad);
        btnAutoLoad.setBounds(8, 448, 128, 56);

        // Pay out is visible only with managerial access. Its handler opens ServiceAutoPayOutPage.
        btnPayOut.setActionCommand("cancel");
        btnPayOut.setText("Pay out"); // NOI18N
        btnPayOut.setMargin(8);
        btnPayOut.setName("btnPayOut"); // NOI18N
        btnPayOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPayOutActionPerformed(evt);
            }
        });
        add(btnPayOut);
        btnPayOut.setBounds(272, 392, 104, 56);

        // This button's text is rewritten by clickReveal, which alternates it between "Hide
        // values" and "Reveal values" through Language.get.
        btnRevealValues.setActionCommand("cancel");
        btnRevealValues.setText("Reveal values"); // NOI18N
        btnRevealValues.setMargin(8);
        btnRevealValues.setName("btnRevealValues"); // NOI18N
        btnRevealValues.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRevealValuesActionPerformed(evt);
            }
        });
        add(btnRevealValues);
        btnRevealValues.setBounds(8, 392, 128, 56);

        label66.setThemeColorAspect(3);
        label66.setTranslate(false);
        label66.setName("label66"); // NOI18N
        add(label66);
        label66.setBounds(232, 88, 110, 16);

        // A transparent sub-panel with a null layout, so its capacity labels are placed relative
        // to the panel itself, not the page. loadValues sets its visibility from the reveal flag.
        // The panel is therefore hidden by the first justShown (lastReveal starts false) and
        // appears only while values are revealed.
        panelCapacities.setName("panelCapacities"); // NOI18N
        panelCapacities.setOpaque(false);
        panelCapacities.setLayout(null);

        // Capacity numbers here are sample text. showCapacity replaces each one with the matching
        // container's getCapacity().
        labelBillboxCapacity.setText("600"); // NOI18N
        labelBillboxCapacity.setTranslate(false);
        labelBillboxCapacity.setName("labelBillboxCapacity"); // NOI18N
        panelCapacities.add(labelBillboxCapacity);
        labelBillboxCapacity.setBounds(56, 48, 40, 16);

        labelRecycler2Capacity.setText("36"); // NOI18N
        labelRecycler2Capacity.setTranslate(false);
        labelRecycler2Capacity.setName("labelRecycler2Capacity"); // NOI18N
        panelCapacities.add(labelRecycler2Capacity);
        labelRecycler2Capacity.setBounds(56, 80, 40, 16);

        labelCapacity.setText("Capacity"); // NOI18N
        labelCapacity.setName("labelCapacity"); // NOI18N
        panelCapacities.add(labelCapacity);
        labelCapacity.setBounds(24, 16, 72, 16);

        labelHopper2Capacity.setText("200"); // NOI18N
        labelHopper2Capacity.setTranslate(false);
        labelHopper2Capacity.setName("labelHopper2Capacity"); // NOI18N
        panelCapacities.add(labelHopper2Capacity);
        labelHopper2Capacity.setBounds(56, 136, 40, 16);

        labelRecycler1Capacity.setText("50"); // NOI18N
        labelRecycler1Capacity.setTranslate(false);
        labelRecycler1Capacity.setName("labelRecycler1Capacity"); // NOI18N
        panelCapacities.add(labelRecycler1Capacity);
        labelRecycler1Capacity.setBounds(56, 64, 40, 16);

        labelHopper1Capacity.setText("200"); // NOI18N
        labelHopper1Capacity.setTranslate(false);
        labelHopper1Capacity.setName("labelHopper1Capacity"); // NOI18N
        panelCapacities.add(labelHopper1Capacity);
        labelHopper1Capacity.setBounds(56, 120, 40, 16);

        labelHopper3Capacity.setText("450"); // NOI18N
        labelHopper3Capacity.setTranslate(false);
        labelHopper3Capacity.setName("labelHopper3Capacity"); // NOI18N
        panelCapacities.add(labelHopper3Capacity);
        labelHopper3Capacity.setBounds(56, 152, 40, 16);

        labelTube3Capacity.setText("50"); // NOI18N
        labelTube3Capacity.setTranslate(false);
        labelTube3Capacity.setName("labelTube3Capacity"); // NOI18N
        labelTube3Capacity.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                labelTube3CapacityActionPerformed(evt);
            }
        });
        panelCapacities.add(labelTube3Capacity);
        labelTube3Capacity.setBounds(56, 240, 40, 16);

        labelTube2Capacity.setText("100"); // NOI18N
        labelTube2Capacity.setTranslate(false);
        labelTube2Capacity.setName("labelTube2Capacity"); // NOI18N
        panelCapacities.add(labelTube2Capacity);
        labelTube2Capacity.setBounds(56, 224, 40, 16);

        labelTube5Capacity.setText("45"); // NOI18N
        labelTube5Capacity.setTranslate(false);
        labelTube5Capacity.setName("labelTube5Capacity"); // NOI18N
        panelCapacities.add(labelTube5Capacity);
        labelTube5Capacity.setBounds(56, 272, 40, 16);

        labelTube6Capacity.setText("40"); // NOI18N
        labelTube6Capacity.setTranslate(false);
        labelTube6Capacity.setName("labelTube6Capacity"); // NOI18N
        panelCapacities.add(labelTube6Capacity);
        labelTube6Capacity.setBounds(56, 288, 40, 16);

        labelTube1Capacity.setText("70"); // NOI18N
        labelTube1Capacity.setTranslate(false);
        labelTube1Capacity.setName("labelTube1Capacity"); // NOI18N
        panelCapacities.add(labelTube1Capacity);
        labelTube1Capacity.setBounds(56, 208, 40, 16);

        labelTube4Capacity.setText("45"); // NOI18N
        labelTube4Capacity.setTranslate(false);
        labelTube4Capacity.setName("labelTube4Capacity"); // NOI18N
        panelCapacities.add(labelTube4Capacity);
        labelTube4Capacity.setBounds(56, 256, 40, 16);

        // This label keeps "n/a" unless the "Cashbox" container reports a value of exactly zero,
        // the only case in which loadValues calls showCapacity for it.
        labelCashboxCapacity.setText("n/a"); // NOI18N
        labelCashboxCapacity.setTranslate(false);
        labelCashboxCapacity.setName("labelCashboxCapacity"); // NOI18N
        panelCapacities.add(labelCashboxCapacity);
        labelCashboxCapacity.setBounds(56, 192, 40, 16);

        add(panelCapacities);
        panelCapacities.setBounds(272, 56, 100, 340);

        // The third hopper row sits 16 pixels below the second, at y=208, under the "Coin hoppers"
        // heading at y=160.
        hopper3Name.setText("Hopper #3"); // NOI18N
        hopper3Name.setName("hopper3Name"); // NOI18N
        add(hopper3Name);
        hopper3Name.setBounds(24, 208, 110, 16);

        labelHopper3Currency.setText("PLN"); // NOI18N
        labelHopper3Currency.setTranslate(false);
        labelHopper3Currency.setName("labelHopper3Currency"); // NOI18N
        add(labelHopper3Currency);
        labelHopper3Currency.setBounds(184, 208, 40, 16);

        labelHopper3Value.setText("0.20"); // NOI18N
        labelHopper3Value.setTranslate(false);
        labelHopper3Value.setName("labelHopper3Value"); // NOI18N
        add(labelHopper3Value);
        labelHopper3Value.setBounds(136, 208, 50, 16);

        labelHopper3Level.setText("low"); // NOI18N
        labelHopper3Level.setThemeColorAspect(3);
        labelHopper3Level.setTranslate(false);
        labelHopper3Level.setName("labelHopper3Level"); // NOI18N
        add(labelHopper3Level);
        labelHopper3Level.setBounds(224, 208, 100, 16);

        // The change-giver section holds the cashbox row at y=248 and six tube rows from y=264 to
        // y=344, each 16 pixels apart.
        labelChangeGiver.setText("Change giver"); // NOI18N
        labelChangeGiver.setThemeFontAspect(4);
        labelChangeGiver.setName("labelChangeGiver"); // NOI18N
        add(labelChangeGiver);
        labelChangeGiver.setBounds(16, 232, 210, 16);

        tube2Name.setText("Tube #2"); // NOI18N
        tube2Name.setName("tube2Name"); // NOI18N
        add(tube2Name);
        tube2Name.setBounds(24, 280, 110, 16);

        tube1Name.setText("Tube #1"); // NOI18N
        tube1Name.setName("tube1Name"); // NOI18N
        add(tube1Name);
        tube1Name.setBounds(24, 264, 110, 16);

        tube4Name.setText("Tube #4"); // NOI18N
        tube4Name.setName("tube4Name"); // NOI18N
        add(tube4Name);
        tube4Name.setBounds(24, 312, 110, 16);

        tube3Name.setText("Tube #3"); // NOI18N
        tube3Name.setName("tube3Name"); // NOI18N
        add(tube3Name);
        tube3Name.setBounds(24, 296, 110, 16);

        tube6Name.setText("Tube #6"); // NOI18N
        tube6Name.setName("tube6Name"); // NOI18N
        add(tube6Name);
        tube6Name.setBounds(24, 344, 110, 16);

        tube5Name.setText("Tube #5"); // NOI18N
        tube5Name.setName("tube5Name"); // NOI18N
        add(tube5Name);
        tube5Name.setBounds(24, 328, 110, 16);

        labelTube6Currency.setText("PLN"); // NOI18N
        labelTube6Currency.setTranslate(false);
        labelTube6Currency.setName("labelTube6Currency"); // NOI18N
        add(labelTube6Currency);
        labelTube6Currency.setBounds(184, 344, 40, 16);

        labelTube5Currency.setText("PLN"); // NOI18N
        labelTube5Currency.setTranslate(false);
        labelTube5Currency.setName("labelTube5Currency"); // NOI18N
        add(labelTube5Currency);
        labelTube5Currency.setBounds(184, 328, 40, 16);

        labelTube4Currency.setText("PLN"); // NOI18N
        labelTube4Currency.setTranslate(false);
        labelTube4Currency.setName("labelTube4Currency"); // NOI18N
        add(labelTube4Currency);
        labelTube4Currency.setBounds(184, 312, 40, 16);

        labelTube3Currency.setText("PLN"); // NOI18N
        labelTube3Currency.setTranslate(false);
        labelTube3Currency.setName("labelTube3Currency"); // NOI18N
        add(labelTube3Currency);
        labelTube3Currency.setBounds(184, 296, 40, 16);

        labelTube2Currency.setText("PLN"); // NOI18N
        labelTube2Currency.setTranslate(false);
        labelTube2Currency.setName("labelTube2Currency"); // NOI18N
        add(labelTube2Currency);
        labelTube2Currency.setBounds(184, 280, 40, 16);

        labelTube1Currency.setText("PLN"); // NOI18N
        labelTube1Currency.setTranslate(false);
        labelTube1Currency.setName("labelTube1Currency"); // NOI18N
        add(labelTube1Currency);
        labelTube1Currency.setBounds(184, 264, 40, 16);

        labelTube2Value.setText("0.05"); // NOI18N
        labelTube2Value.setTranslate(false);
        labelTube2Value.setName("labelTube2Value"); // NOI18N
        add(labelTube2Value);
        labelTube2Value.setBounds(136, 280, 50, 16);

        labelTube3Value.setText("0.50"); // NOI18N
        labelTube3Value.setTranslate(false);
        labelTube3Value.setName("labelTube3Value"); // NOI18N
        add(labelTube3Value);
        labelTube3Value.setBounds(136, 296, 50, 16);

        // The tube denominations run from the smallest at Tube #1 ("0.01") to the largest at Tube
        // #6 ("5.00"). All of them are sample text that showValue replaces.
        labelTube1Value.setText("0.01"); // NOI18N
        labelTube1Value.setTranslate(false);
        labelTube1Value.setName("labelTube1Value"); // NOI18N
        add(labelTube1Value);
        labelTube1Value.setBounds(136, 264, 50, 16);

        labelTube5Value.setText("2.00"); // NOI18N
        labelTube5Value.setTranslate(false);
        labelTube5Value.setName("labelTube5Value"); // NOI18N
        add(labelTube5Value);
        labelTube5Value.setBounds(136, 328, 50, 16);

        labelTube6Value.setText("5.00"); // NOI18N
        labelTube6Value.setTranslate(false);
        labelTube6Value.setName("labelTube6Value"); // NOI18N
        add(labelTube6Value);
        labelTube6Value.setBounds(136, 344, 50, 16);

        labelTube4Value.setText("1.00"); // NOI18N
        labelTube4Value.setTranslate(false);
        labelTube4Value.setName("labelTube4Value"); // NOI18N
        add(labelTube4Value);
        labelTube4Value.setBounds(136, 312, 50, 16);

        labelTube1Level.setText("low"); // NOI18N
        labelTube1Level.setThemeColorAspect(3);
        labelTube1Level.setTranslate(false);
        labelTube1Level.setName("labelTube1Level"); // NOI18N
        add(labelTube1Level);
        labelTube1Level.setBounds(224, 264, 100, 16);

        labelTube2Level.setText("low"); // NOI18N
        labelTube2Level.setThemeColorAspect(3);
        labelTube2Level.setTranslate(false);
        labelTube2Level.setName("labelTube2Level"); // NOI18N
        add(labelTube2Level);
        labelTube2Level.setBounds(224, 280, 100, 16);

        labelTube3Level.setText("norm"); // NOI18N
        labelTube3Level.setTranslate(false);
        labelTube3Level.setName("labelTube3Level"); // NOI18N
        add(labelTube3Level);
        labelTube3Level.setBounds(224, 296, 100, 16);

        labelTube4Level.setText("norm"); // NOI18N
        labelTube4Level.setTranslate(false);
        labelTube4Level.setName("labelTube4Level"); // NOI18N
        add(labelTube4Level);
        labelTube4Level.setBounds(224, 312, 100, 16);

        labelTube5Level.setText("low"); // NOI18N
        labelTube5Level.setThemeColorAspect(3);
        labelTube5Level.setTranslate(false);
        labelTube5Level.setName("labelTube5Level"); // NOI18N
        add(labelTube5Level);
        labelTube5Level.setBounds(224, 328, 100, 16);

        labelTube6Level.setText("high"); // NOI18N
        labelTube6Level.setThemeColorAspect(2);
        labelTube6Level.setTranslate(false);
        labelTube6Level.setName("labelTube6Level"); // NOI18N
        add(labelTube6Level);
        labelTube6Level.setBounds(224, 344, 100, 16);

        // This cashbox row is the one that loadValues fills for the container named "Cashbox". The
        // separate labBillBox row at y=104 is matched with "Billbox" through the labelBillbox*
        // labels.
        cashBoxName.setText("Cashbox"); // NOI18N
        cashBoxName.setName("cashBoxName"); // NOI18N
        add(cashBoxName);
        cashBoxName.setBounds(24, 248, 110, 16);

        // Like labelBillboxValue, this value label is never written by loadValues, so it stays
        // "n/a".
        labelCashboxValue.setText("n/a"); // NOI18N
        labelCashboxValue.setTranslate(false);
        labelCashboxValue.setName("labelCashboxValue"); // NOI18N
        add(labelCashboxValue);
        labelCashboxValue.setBounds(136, 248, 50, 16);

        labelCashboxLevel.setText("low"); // NOI18N
        labelCashboxLevel.setThemeColorAspect(2);
        labelCashboxLevel.setTranslate(false);
        labelCashboxLevel.setName("labelCashboxLevel"); // NOI18N
        add(labelCashboxLevel);
        labelCashboxLevel.setBounds(224, 248, 100, 16);

        label64.setThemeColorAspect(1);
        label64.setTranslate(false);
        label64.setName("label64"); // NOI18N
        add(label64);
        label64.setBounds(224, 232, 110, 16);

        // Empty containers is visible only to supervisory roles. Its handler logs the action and
        // opens ServiceEmptyPage.
        btnEmpty.setActionCommand("cancel");
        btnEmpty.setText("Empty containers"); // NOI18N
        btnEmpty.setMargin(8);
        btnEmpty.setName("btnEmpty"); // NOI18N
        btnEmpty.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEmptyActionPerformed(evt);
            }
        });

        btnEmpty2.setActionCommand("cancel");
        btnEmpty2.setText("Empty container"); // NOI18N
        btnEmpty2.setName("btnEmpty2"); // NOI18N
        btnEmpty2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEmpty2ActionPerformed(evt);
            }
        });
        btnEmpty.add(btnEmpty2);
        btnEmpty2.setBounds(10, 370, 180, 60);

        add(btnEmpty);
        btnEmpty.setBounds(136, 448, 136, 56);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The operation is logged before goBack, so the log entry is written before the page is left.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        Service.logOperation("Leaving financial view");
        goBack();
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Each navigation handler creates a fresh target page instance on every press, so no state
     * carries over from an earlier visit to that page.
     */
    private void btnLoadByDeclarationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLoadByDeclarationActionPerformed
        Service.logOperation("Entered declarative load");
        switchToPage(new ServiceDeclarativeLoadPage());
    }//GEN-LAST:event_btnLoadByDeclarationActionPerformed

    private void btnAutoLoadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAutoLoadActionPerformed
        Service.logOperation("Entered auto load");
        switchToPage(new ServiceAutoLoadPage());
    }//GEN-LAST:event_btnAutoLoadActionPerformed

    private void btnPayOutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPayOutActionPerformed
        Service.logOperation("Entered auto pay out");
        switchToPage(new ServiceAutoPayOutPage());
    }//GEN-LAST:event_btnPayOutActionPerformed
    /**
     * Only controls whether the reveal is logged. Which mode is shown is tracked separately in
     * valuesHidden and lastReveal.
     */
    boolean revealed = false;
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Button btnAutoLoad;
    /**
     * All component fields are assigned only in initComponents and stay null before it runs.
     */
    private Button btnCancel;
    private Button btnEmpty;
    private Button btnEmpty2;
    private Button btnLoadByDeclaration;
    private Button btnPayOut;
    private Button btnRevealValues;
    private Label cashBoxName;
    private Label hopper1Name;
    private Label hopper2Name;
    private Label hopper3Name;
    private Label labBillBox;
    private Label labTitle;
    private Label label64;
    private Label label66;
    private Label labelBillRecycler;
    private Label labelBillboxCapacity;
    private Label labelBillboxLevel;
    private Label labelBillboxValue;
    private Label labelCapacity;
    private Label labelCashboxCapacity;
    private Label labelCashboxLevel;
    private Label labelCashboxValue;
    private Label labelChangeGiver;
    private Label labelCoinHoppers;
    private Label labelHopper1Capacity;
    private Label labelHopper1Currency;
    private Label labelHopper1Level;
    private Label labelHopper1Value;
    private Label labelHopper2Capacity;
    private Label labelHopper2Currency;
    private Label labelHopper2Level;
    private Label labelHopper2Value;
    private Label labelHopper3Capacity;
    private Label labelHopper3Currency;
    private Label labelHopper3Level;
    private Label labelHopper3Value;
    private Label labelHoppersState;
    private Label labelRecycler1Capacity;
    private Label labelRecycler1Currency;
    private Label labelRecycler1Level;
    private Label labelRecycler1Value;
    private Label labelRecycler2Capacity;
    private Label labelRecycler2Currency;
    private Label labelRecycler2Level;
    private Label labelRecycler2Value;
    private Label labelState;
    private Label labelTube1Capacity;
    private Label labelTube1Currency;
    private Label labelTube1Level;
    private Label labelTube1Value;
    private Label labelTube2Capacity;
    private Label labelTube2Currency;
    private Label labelTube2Level;
    private Label labelTube2Value;
    private Label labelTube3Capacity;
    private Label labelTube3Currency;
    private Label labelTube3Level;
    private Label labelTube3Value;
    private Label labelTube4Capacity;
    private Label labelTube4Currency;
    private Label labelTube4Level;
    private Label labelTube4Value;
    private Label labelTube5Capacity;
    private Label labelTube5Currency;
    private Label labelTube5Level;
    private Label labelTube5Value;
    private Label labelTube6Capacity;
    private Label labelTube6Currency;
    private Label labelTube6Level;
    private Label labelTube6Value;
    private JPanel panelCapacities;
    private Label recycler1Name;
    private Label recycler2Name;
    private Label tube1Name;
    private Label tube2Name;
    private Label tube3Name;
    private Label tube4Name;
    private Label tube5Name;
    private Label tube6Name;
    // End of variables declaration//GEN-END:variables

    private void btnRevealValuesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRevealValuesActionPerformed
        // revealed is never reset, so later reveals on the same page instance
        // are not logged again.
        if(!revealed){
            Service.logOperation("Values revealed");
            revealed = true;
        }
        // The toggle runs on every press, whether or not this press was logged.
        clickReveal();
    }//GEN-LAST:event_btnRevealValuesActionPerformed

    private void labelTube3CapacityActionPerformed(ActionEvent evt) {//GEN-FIRST:event_labelTube3CapacityActionPerformed
        
    }//GEN-LAST:event_labelTube3CapacityActionPerformed

    private void btnEmpty2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEmpty2ActionPerformed
        
    }//GEN-LAST:event_btnEmpty2ActionPerformed

    private void btnEmptyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEmptyActionPerformed
        Service.logOperation("Entered manual emptying");
        switchToPage(new ServiceEmptyPage());
    }//GEN-LAST:event_btnEmptyActionPerformed

    /**
     * The handler wired to the labBillBox click. Its body is empty, so the click has no effect.
     */
    private void labBillBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_labBillBoxActionPerformed
        
    }//GEN-LAST:event_labBillBoxActionPerformed

    /**
     * Starts true, matching the initial "Reveal values" button text. Only clickReveal changes it,
     * and every change is followed by a loadValues call in the matching mode.
     */
    boolean valuesHidden = true;
    
    /**
     * Flips between the two display modes. First press: valuesHidden is true, so it becomes false,
     * loadValues(true) shows counts and the capacity panel, and the button reads "Hide values".
     * Second press: valuesHidden becomes true again, loadValues(false) shows words and hides the
     * panel, and the button returns to "Reveal values".
     */
    private void clickReveal(){
        if(valuesHidden){
            valuesHidden = false;
            loadValues(true);
            btnRevealValues.setText(Language.get(this, "hide values", "Hide values"));
        } else {
            valuesHidden = true;
            loadValues(false);
            btnRevealValues.setText(Language.get(this, "reveal values", "Reveal values"));
        }
    }

    /**
     * Fills every matched row from the device database. trueLevels chooses raw counts (true) or
     * low/mid/high words (false), and it also drives the capacity panel's visibility. It is saved
     * in lastReveal so justShown can repeat the same mode. Containers whose names match no case
     * are skipped. If two containers share a name, the later one overwrites the labels of the
     * earlier one.
     */
    private void loadValues(boolean trueLevels) {
        panelCapacities.setVisible(trueLevels);
        // Stored before the database is read, so even if loading fails, the next justShown reuses
        // the mode the user asked for.
        lastReveal = trueLevels;
        try {
            DeviceDbConfig ddc = DeviceDbConfig.getInstance(true);
            for(CompoundCashContainer cc : ddc.getCompoundCashContainers()){
                // A switch on a String throws a NullPointerException when getName() returns null.
                // That exception falls into the catch below and leads to the error page.
                switch(cc.getName()){
                    case "Recycler.1":
                        // Dispensing containers pass biggerBetter=true, so a low count turns red
                        // and a high count turns green.
                        showLevel(labelRecycler1Level, cc, trueLevels, true);
                        showValue(labelRecycler1Value, cc);
                        showCapacity(labelRecycler1Capacity, cc);
                        break;
                    case "Recycler.2":
                        showLevel(labelRecycler2Level, cc, trueLevels, true);
                        showValue(labelRecycler2Value, cc);
                        showCapacity(labelRecycler2Capacity, cc);
                        break;
                    case "Hopper.1":       
                        showLevel(labelHopper1Level, cc, trueLevels, true);
                        showValue(labelHopper1Value, cc);
                        showCapacity(labelHopper1Capacity, cc);
                        break;
                    case "Hopper.2":
                        showLevel(labelHopper2Level, cc, trueLevels, true);
                        showValue(labelHopper2Value, cc);
                        showCapacity(labelHopper2Capacity, cc);
                        break;
                    case "Hopper.3":
                        showLevel(labelHopper3Level, cc, trueLevels, true);
                        showValue(labelHopper3Value, cc);
                        showCapacity(labelHopper3Capacity, cc);
                        break;
                    case "Tube.1":
                        showLevel(labelTube1Level, cc, trueLevels, true);
                        showValue(labelTube1Value, cc);
                        showCapacity(labelTube1Capacity, cc);
                        break;
                    case "Tube.2":
                        showLevel(labelTube2Level, cc, trueLevels, true);
                        showValue(labelTube2Value, cc);
                        showCapacity(labelTube2Capacity, cc);
                        break;
                    case "Tube.3":
                        showLevel(labelTube3Level, cc, trueLevels, true);
                        showValue(labelTube3Value, cc);
                        showCapacity(labelTube3Capacity, cc);
                        break;
                    case "Tube.4":
                        showLevel(labelTube4Level, cc, trueLevels, true);
                        showValue(labelTube4Value, cc);
                        showCapacity(labelTube4Capacity, cc);
                        break;
                    case "Tube.5":
                        showLevel(labelTube5Level, cc, trueLevels, true);
                        showValue(labelTube5Value, cc);
                        showCapacity(labelTube5Capacity, cc);
                        break;
                    case "Tube.6":
                        showLevel(labelTube6Level, cc, trueLevels, true);
                        showValue(labelTube6Value, cc);
                        showCapacity(labelTube6Capacity, cc);
                        break;
                    // Cashbox and billbox rows are updated only when the container value is
                    // exactly zero. They use biggerBetter=false, so a nearly empty box shows green
                    // and a nearly full one red. If the value is non-zero, neither label is
                    // touched and each keeps its previous text.
                    case "Cashbox":
                        if(cc.getValue() == 0){
                            showLevel(labelCashboxLevel, cc, trueLevels, false);
                            showCapacity(labelCashboxCapacity, cc);
                        }
                        break;
                    case "Billbox":
                        if(cc.getValue() == 0){
                            showLevel(labelBillboxLevel, cc, trueLevels, false);
                            showCapacity(labelBillboxCapacity, cc);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            switchToPage(new ServiceError("There is a problem with the cash report", ex.getMessage()));
        }
    }
    
    /**
     * Starts false, so the first display after construction shows word levels with the capacity
     * panel hidden, consistent with valuesHidden starting true.
     */
    boolean lastReveal = false;

    /**
     * The base page's handling runs first, then the data is reloaded in the last chosen mode, so
     * the figures are re-read from the database each time this page is reported as shown.
     */
    @Override
    protected void justShown() {
        super.justShown();
        loadValues(lastReveal);
    }
    
    /**
     * Puts a container's level on a label. With trueLevels it writes the count, otherwise a word,
     * and in both modes it colours the label from the same bands. Example for capacity 200: count
     * 39 is below 40, so low. Count 160 is not above 160, so mid. Count 161 is high. With capacity
     * 0, a count of 0 is neither below 0 nor above 0, so it falls to mid.
     */
    private void showLevel(Label label, CashContainer cc, boolean trueLevels, boolean biggerBetter){
        if(trueLevels){
            label.setText("" + cc.getCount());
        }
        // The capacity is multiplied by a double, so the bands compare against fractional limits.
        // Capacity 45 gives a low limit of 9.0, so a count of 8 is low and a count of 9 is mid.
        if(cc.getCount() < cc.getCapacity() * 0.2){
            if(!trueLevels){
                label.setText(Language.get("capacity low", "low"));
            }
            // biggerBetter swaps the colours of the two outer bands. A low tube is red, while a
            // low cashbox is green.
            label.setForeground(biggerBetter ? clBad : clGood);
            return;
        }
        // The high band uses a strict comparison, so a count exactly at 80 percent of capacity
        // stays mid. Returning after each band keeps the later branches from overwriting the text
        // or colour.
        if(cc.getCount() > cc.getCapacity() * 0.8){
            if(!trueLevels){
                label.setText(Language.get("capacity high", "high"));
            }
            label.setForeground(biggerBetter ? clGood : clBad);
            return;
        }
        if(!trueLevels){
            label.setText(Language.get("capacity mid", "mid"));
        }
        // The middle band always uses clNorm, whatever biggerBetter is.
        label.setForeground(clNorm);
    }

    /**
     * Formats the container's integer value as whole units and two-digit hundredths. Example: 1250
     * gives "12" and "50", so "12.50". A value of 5 gives "0" and "5", and the single digit is
     * padded to "05", so "0.05".
     */
    private void showValue(Label label, CashContainer cc) {
        int v = cc.getValue();
        String i = String.valueOf(v / 100);
        String f = String.valueOf(v % 100);
        if(f.length() == 1) f = "0" + f;
        label.setText(i + "." + f);
    }

    /**
     * Writes the raw capacity number with no formatting. It is called only for matched containers,
     * and for cashbox and billbox only when their value is zero.
     */
    private void showCapacity(Label label, CashContainer cc) {
        label.setText("" + cc.getCapacity());
    }

    
}
