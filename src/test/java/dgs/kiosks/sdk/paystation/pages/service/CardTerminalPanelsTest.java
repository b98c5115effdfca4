/*
 * Exercises the service panels that configure the card terminal: the settings panel, the type
 * panel, the PEP serial auto and manual panels, and the test panel. Tests write the terminal
 * config with useTerminal or through the type panel's buttons, show panels on the application's
 * touch screen, click buttons on the event thread and read the panels' labels. showAgain leaves a
 * panel and returns to it so that it runs its showing logic again. The card-payment switch is a
 * database property, so a test database is started first.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.find;
import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.screen;
import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.useTerminal;
import static dgs.kiosks.sdk.paystation.pages.CardTestSupport.waitFor;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dgs.cterm.CardTerminalFactory;
import dgs.cterm.CardTerminalType;
import dgs.cterm.pep.PepCardTerminalConfigHelper;
import dgs.kiosks.sdk.devices.CashTestSupport;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.RaspuiPage;

import eu.prideno.db.DB;

import java.awt.EventQueue;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardTerminalPanelsTest {

    @BeforeAll
    static void setUp() throws Exception {
        CashTestSupport.startDatabase("test_card_panels");
    }

    @AfterAll
    static void tearDown() {
        // Removes the config these tests write so it does not carry over to other test classes.
        CardTerminalFactory.CONFIG_FILE.delete();
    }

    static CardTerminalSettingsPanel showSettings() throws Exception {
        // A new settings panel for each test, shown on the event thread before the reference is
        // returned.
        CardTerminalSettingsPanel settings = new CardTerminalSettingsPanel();
        onEdt(() -> screen().switchToPage(settings));
        return settings;
    }

    /** Shows another page and comes back, so the page is shown again. */
    static void showAgain() throws Exception {
        onEdt(() -> {
            screen().switchToPage(new RaspuiPage());
            // Going back one page returns to the page shown before the blank one.
            screen().goBack(1);
        });
    }

    @Test
    void settingsPanelShowsTheTerminalAndSwitchesCardPayments() throws Exception {
        useTerminal(CardTerminalType.EMULATOR);
        CardTerminalSettingsPanel settings = showSettings();
        assertEquals("EMULATOR", settings.label2.getText());
        assertEquals("emulator", settings.label7.getText());
        assertEquals("Configured", settings.labStatus.getText());
        // Card payments start out disabled in the fresh database.
        assertEquals("disabled", settings.labSwitch.getText());

        // Each click toggles the property and updates the label and button text to match.
        onEdt(settings.btnSwitch::click);
        assertTrue(DB.getDB().getPropertyBool("com.payment.card.enabled"));
        assertEquals("enabled", settings.labSwitch.getText());
        assertEquals("Disable", settings.btnSwitch.getText());
        onEdt(settings.btnSwitch::click);
        assertFalse(DB.getDB().getPropertyBool("com.payment.card.enabled"));

        // With the config gone, showing the panel again reads it anew and reports DISABLED and Not
        // configured.
        CardTerminalFactory.CONFIG_FILE.delete();
        showAgain();
        assertEquals("DISABLED", settings.label2.getText());
        assertEquals("Not configured", settings.labStatus.getText());
    }

    @Test
    void typePanelSavesEachTypeAndPepSerialLeadsToItsPanels() throws Exception {
        CardTerminalSettingsPanel settings = showSettings();
        // Map.of gives no fixed order, but each pass reopens the type panel from settings, so the
        // order does not matter.
        Map<String, CardTerminalType> buttons = Map.of("btnConfig1", CardTerminalType.DISABLED, "btnConfig2",
                CardTerminalType.EMULATOR, "btnConfig", CardTerminalType.PEP_UDP, "btnConfig4", CardTerminalType.FISERV_TCP);
        for (Map.Entry<String, CardTerminalType> entry : buttons.entrySet()) {
            onEdt(settings.btnConfig::click);
            Button button = find(screen().getSelectedPage(), entry.getKey());
            onEdt(button::click);
            // Each type button saves the type and returns to the same settings panel, which shows
            // the new type.
            assertEquals(entry.getValue().name(), CardTerminalFactory.current().get().getType());
            assertSame(settings, screen().getSelectedPage());
            assertEquals(entry.getValue().name(), settings.label2.getText());
        }

        onEdt(settings.btnConfig::click);
        Button pepSerial = find(screen().getSelectedPage(), "btnConfig3");
        // The PEP serial button leads to the auto panel instead of back to settings.
        onEdt(pepSerial::click);
        assertEquals("PEP_SERIAL", CardTerminalFactory.current().get().getType());
        CardTerminalConfigPepSerialAutoPanel auto = (CardTerminalConfigPepSerialAutoPanel) screen().getSelectedPage();
        // Serial ports on the test machine; both expected texts below depend on them.
        List<String> ports = PepCardTerminalConfigHelper.listSerialPorts();
        waitFor(() -> auto.labResult.isVisible());
        assertTrue(auto.labResult.getText().startsWith("Error, No card terminal found"));
        // With no ports the action label keeps "Initializing..."; otherwise it shows the last port
        // that was checked.
        assertEquals(ports.isEmpty() ? "Initializing..." : "Checking " + ports.get(ports.size() - 1) + "...",
                auto.labAction.getText());

        onEdt(auto.btnManual::click);
        CardTerminalConfigPepSerialManualPanel manual = (CardTerminalConfigPepSerialManualPanel) screen().getSelectedPage();
        // The manual panel has one button per port, and showing it again must not add more.
        assertEquals(ports.size(), manual.jPanel1.getComponentCount());
        showAgain();
        assertEquals(ports.size(), manual.jPanel1.getComponentCount());
        // The rest of the test needs at least one port and is skipped without one.
        assumeFalse(ports.isEmpty(), "no serial port to choose");
        onEdt(((Button) manual.jPanel1.getComponent(0))::click);
        assertSame(settings, screen().getSelectedPage());
        // Choosing a port saves it and shows it on the settings panel.
        assertEquals(ports.get(0), settings.label7.getText());
    }

    @Test
    void autoPanelShowsASuccessfulConfiguration() throws Exception {
        useTerminal(CardTerminalType.EMULATOR);
        CardTerminalConfigPepSerialAutoPanel auto = new CardTerminalConfigPepSerialAutoPanel();
        AtomicBoolean offEventThread = new AtomicBoolean();
        // This repaint manager flags any repaint of the auto panel or its children requested off
        // the event thread, which catches label changes made from a background thread.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (!EventQueue.isDispatchThread() && SwingUtilities.isDescendingFrom(c, auto)) {
                    offEventThread.set(true);
                }
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        try {
            onEdt(() -> screen().switchToPage(auto));
            waitFor(() -> auto.labResult.isVisible());
        } finally {
            // Setting null restores the default manager even if waiting times out.
            RepaintManager.setCurrentManager(null);
        }
        assertFalse(offEventThread.get(), "labels changed off the event thread");
        assertEquals("Emulated card terminal found", auto.labAction.getText());
        assertEquals("Configured on \"emulator\"", auto.labResult.getText());
        // After a successful configuration the manual button stays hidden.
        assertFalse(auto.btnManual.isVisible());

        // shown again, the page tries once more
        onEdt(() -> auto.labResult.setVisible(false));
        showAgain();
        waitFor(() -> auto.labResult.isVisible());
        assertEquals("Configured on \"emulator\"", auto.labResult.getText());
    }

    @Test
    void testPanelTriesTheCurrentTerminal() throws Exception {
        useTerminal(CardTerminalType.EMULATOR);
        CardTerminalSettingsPanel settings = showSettings();
        // button1 opens the test panel for the configured terminal.
        onEdt(settings.button1::click);
        CardTerminalTestPanel test = (CardTerminalTestPanel) screen().getSelectedPage();
        assertEquals("EMULATOR", test.labType.getText());
        onEdt(test.btnTest::click);
        // The test runs off the event thread, so the status is polled until it reads Finished.
        waitFor(() -> "Finished".equals(test.labStatus.getText()));
        assertTrue(test.labResult.getText().startsWith("ACCEPTED, "), test.labResult.getText());
        // The test button is visible again after the run.
        assertTrue(test.btnTest.isVisible());
    }
}
