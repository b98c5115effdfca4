/*
 * Integration tests for the service cash pages, driven through the touch screen against the seeded
 * database and emulated cash devices. Each test sets container counts with setCount, opens a page
 * through cashManagement or signIn, presses buttons by their text and then checks CashContainer
 * counts and the number of CashReport files printed. Every check that waits on device threads or
 * timers goes through waitFor, so asynchronous page changes, payouts and prints have time to land.
 * The tests share one database, so each one sets the counts it relies on before it opens a page.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.PASSWORD;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.click;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.count;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.find;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.named;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.page;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.prints;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.setCount;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.shows;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.signIn;
import static dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.waitFor;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.onEdt;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.press;
import static dgs.kiosks.sdk.ui.components.UiTestSupport.tap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dgs.kiosks.sdk.devices.Devices;
import dgs.kiosks.sdk.devices.SwitchAdapter;
import dgs.kiosks.sdk.devices.SwitchListener;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.paystation.pages.service.ServiceTestSupport.StartPage;
import dgs.kiosks.sdk.paystation.reports.CashReport;
import dgs.kiosks.sdk.ui.components.Checkbox;
import dgs.kiosks.sdk.ui.components.Edit;
import dgs.kiosks.sdk.ui.components.Label;
import dgs.kiosks.sdk.ui.components.keyboards.NumpadKeyboard;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.db.DB;
import eu.prideno.sdk.common.HardwareDevice;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.LoggingHardwareStateListener;
import eu.prideno.sdk.common.StateRegister;
import eu.prideno.sdk.common.cash.EmulatedBillAcceptor;
import eu.prideno.sdk.common.cash.EmulatedChangeGiver;
import eu.prideno.sdk.common.gpio.EmulatedGPIO;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("devices")
class ServiceCashPagesTest {

    /**
     * Runs once for the class and gives it its own database, so the counts these tests change
     * never reach the operator tests.
     */
    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.start("test_service_cash");
    }

    /**
     * Signs in as Admin and opens Cash management; page() fails the test unless that page is now
     * shown.
     */
    static void cashManagement() throws Exception {
        signIn("Admin", PASSWORD);
        click("Cash management");
        page(ServiceCashPage.class);
    }

    /**
     * Reads the text of the label with this component name, which must be unique on the shown
     * page.
     */
    static String text(String label) {
        return named(Label.class, label).getText();
    }

    /**
     * Types pieces into the row of a container, as the numpad does.
     */
    static void typeInRow(String container, String pieces) throws Exception {
        // Finds the label whose text is the container name, then the single Edit that shares its
        // parent, which is the input of that container's row.
        Edit edit = find(find(page(), Label.class, l -> container.equals(l.getText())).getParent(), Edit.class, e -> true);
        // The numpad types into the focused edit, so the row's edit must take focus first, on the
        // event thread.
        onEdt(() -> edit.setRaspuiFocused(true));
        // split("") turns the string into one key per character, so "12" presses 1 and then 2.
        press(find(page(), NumpadKeyboard.class, k -> true), pieces.split(""));
    }

    @Test
    void cashReportShowsLevelsAndRevealsCounts() throws Exception {
        // Recycler.1 holds 5 of 50, Hopper.1 90 of 100 and Hopper.2 50 of 100, which are expected
        // to show as low, high and mid below.
        setCount("Recycler.1", 5);
        setCount("Hopper.1", 90);
        setCount("Hopper.2", 50);
        setCount("billbox.1000", 3);
        cashManagement();
        assertEquals(Language.get("capacity low", "low"), text("labelRecycler1Level"));
        assertEquals(Language.get("capacity high", "high"), text("labelHopper1Level"));
        assertEquals(Language.get("capacity mid", "mid"), text("labelHopper2Level"));
        assertEquals(Language.get("capacity low", "low"), text("labelBillboxLevel"));
        // After Reveal values the same labels show the raw counts instead of the level words.
        click("Reveal values");
        assertEquals("5 90 50 3", text("labelRecycler1Level") + " " + text("labelHopper1Level") + " " + text("labelHopper2Level") + " " + text("labelBillboxLevel"));
        // 50 is the capacity Recycler.1 is seeded with.
        assertEquals("50", text("labelRecycler1Capacity"));
    }

    @Test
    void declarativeLoadAndManualEmptyingChangeContainersAndPrintTheReport() throws Exception {
        setCount("Hopper.2", 50);
        setCount("cashbox.200", 4);
        cashManagement();
        // Prints are counted as files in the print folder, so the count taken here is the baseline
        // the waits below add to.
        int reports = prints(CashReport.class);
        click("Declarative load");
        typeInRow("Hopper.2", "4");
        click("OK");
        page(ServiceCashPage.class);
        // 50 pieces plus the 4 typed into the row give 54.
        assertEquals(54, count("Hopper.2"));
        // Saving a declarative load prints exactly one cash report.
        waitFor(() -> prints(CashReport.class) == reports + 1);

        click("Empty containers");
        Checkbox cashbox = find(page(), Checkbox.class, c -> "Cashbox".equals(c.getText()));
        // a tap on the row, beside the box
        tap(cashbox.getParent());
        assertTrue(cashbox.isSelected());
        click("OK");
        // Emptying the ticked Cashbox sets cashbox.200 from 4 to 0.
        assertEquals(0, count("cashbox.200"));
        waitFor(() -> prints(CashReport.class) == reports + 2);
        // nothing changed, nothing printed
        click("Empty containers");
        click("Cancel");
        click("Back");
        // Opening Empty containers and cancelling must leave the print count where it was.
        assertEquals(reports + 2, prints(CashReport.class));
    }

    /**
     * A container that leaves the database while its page is open: saving it fails.
     */
    static String containerToRemove() throws Exception {
        // Device 2 is the change giver, so Hopper.9 appears beside Hopper.2 on that device's
        // pages.
        String id = DB.getDB().insert("CashContainer").addValue("Name", "Hopper.9").addValue("Description", "Hopper.9 box")
                .addValue("Device", 2).addValue("Value", 100).addValue("Count", 0).addValue("Sum", 0).addValue("Capacity", 100)
                .addValue("Currency", "PLN").execute();
        // Called with true, as after each count change in these tests, so the device configuration
        // sees the new row before the page is opened.
        DeviceDbConfig.getInstance(true);
        return id;
    }

    @Test
    void aSaveRetriedAfterAFailureAppliesNoEntryTwice() throws Exception {
        setCount("Hopper.2", 50);
        setCount("cashbox.200", 4);
        cashManagement();
        int reports = prints(CashReport.class);
        // Hopper.9 exists while the page is built, so the page gets a row for it.
        String gone = containerToRemove();
        click("Declarative load");
        typeInRow("Hopper.2", "4");
        typeInRow("Hopper.9", "1");
        // The row is removed after its entry was typed, so saving it fails.
        DB.getDB().delete("CashContainer", gone);
        // Two attempts, each ending on ServiceError; the Hopper.2 entry must be counted once
        // across both.
        for (int i = 0; i < 2; i++) {
            click("OK");
            page(ServiceError.class);
            click("Close");
        }
        // 50 plus 4 is 54 even after two attempts; a second application would give 58.
        assertEquals(54, count("Hopper.2"));
        click("Cancel");

        // A fresh Hopper.9 row for the emptying half, removed again after it is ticked.
        gone = containerToRemove();
        click("Empty containers");
        for (String name : new String[]{"Cashbox", "Hopper.9"}) {
            tap(find(page(), Checkbox.class, c -> name.equals(c.getText())).getParent());
        }
        DB.getDB().delete("CashContainer", gone);
        click("OK");
        page(ServiceError.class);
        click("Close");
        // The Cashbox part is saved even though Hopper.9 fails.
        assertEquals(0, count("cashbox.200"));
        // the emptied cashbox is no longer ticked
        assertFalse(find(page(), Checkbox.class, c -> "Cashbox".equals(c.getText())).isSelected());
        click("Cancel");
        page(ServiceCashPage.class);
        // Hopper.9 is gone, so the configuration is loaded again before the tests that follow.
        DeviceDbConfig.getInstance(true);
        // Both partly saved operations, the load and the emptying, add up to two reports.
        waitFor(() -> prints(CashReport.class) == reports + 2);
    }

    @Test
    void paysOutBySumAndByCountThroughTheProgressPage() throws Exception {
        setCount("Recycler.1", 5);
        setCount("Hopper.1", 90);
        setCount("Hopper.2", 50);
        cashManagement();
        click("Pay out");
        click("By sum");
        // no number is cleared and the page stays; 0.29, under the smallest coin, is asked in full
        for (String sum : new String[]{".", "0.29"}) {
            onEdt(() -> named(Edit.class, "edit").setText(sum));
            click("OK");
        }
        // 0.29 is asked as 29 in the smallest unit and none of it can be paid out, so 29 remains.
        waitFor(() -> shows("Requested: 29, remaining: 29"));
        click("Close");
        int reports = prints(CashReport.class);
        click("Pay out");
        click("By sum");
        // 27 is asked as 2700, which the containers can pay exactly.
        onEdt(() -> named(Edit.class, "edit").setText("27"));
        click("OK");
        page(ServiceAutoPayOutProgressPage.class);
        waitFor(() -> shows("Requested: 2700, remaining: 0"));
        // 2700 is two 1000 notes from Recycler.1, one 200 coin from Hopper.1 and one 500 coin from
        // Hopper.2: 5 to 3, 90 to 89 and 50 to 49.
        assertEquals("3 89 49", count("Recycler.1") + " " + count("Hopper.1") + " " + count("Hopper.2"));
        click("Close");
        page(ServiceCashPage.class);
        waitFor(() -> prints(CashReport.class) == reports + 1);

        click("Pay out");
        click("By number");
        // By number: 2 notes from Recycler.1 and 3 coins from Hopper.1.
        typeInRow("Recycler.1", "2");
        typeInRow("Hopper.1", "3");
        click("OK");
        waitFor(() -> shows("Close"));
        // each container with the pieces it dispensed, name and count side by side
        Map<String, String> dispensed = new TreeMap<>();
        for (String name : new String[]{"Recycler.1", "Hopper.1"}) {
            Label label = find(page(), Label.class, l -> name.equals(l.getText()));
            // The count label is the other label on the same y to the right of the name label.
            dispensed.put(name, find(page(), Label.class, l -> l != label && l.getY() == label.getY() && l.getX() > label.getX()).getText());
        }
        assertEquals(Map.of("Recycler.1", "2", "Hopper.1", "3"), dispensed);
        // Recycler.1 goes from 3 to 1 and Hopper.1 from 89 to 86.
        assertEquals("1 86", count("Recycler.1") + " " + count("Hopper.1"));
    }

    @Test
    void autoReplacementMarksContainersBySwitchesAndSavesThem() throws Exception {
        setCount("Hopper.1", 10);
        setCount("Hopper.2", 20);
        setCount("cashbox.200", 4);
        setCount("billbox.1000", 3);
        EmulatedGPIO gpio = EmulatedGPIO.get(0);
        EmulatedBillAcceptor acceptor = EmulatedBillAcceptor.get(1);
        // Inputs 0, 6 and 7 start open and input 1 closed; per the comments below, input 0 is
        // switch A and 6 is G, and opening input 1 is heard as switch B.
        for (int input : new int[]{0, 6, 7}) {
            gpio.setInput(input, false);
        }
        gpio.setInput(1, true);
        signIn("Admin", PASSWORD);
        click("Replace cashboxes");
        int reports = prints(CashReport.class);
        // a listener after the start page's own hears the switch that changes the page, and the event
        // thread meets no exception
        List<String> heardSwitches = new CopyOnWriteArrayList<>();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects what the event thread throws while the page changes; the
        // previous one is put back after the switch is heard.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        SwitchListener later = new SwitchAdapter() {
            @Override
            public void switchedOff(String switchId) {
                heardSwitches.add("off " + switchId);
            }
        };
        // Attached after the start page's listener, so it is notified after that listener has
        // changed the page.
        Devices.attachSwitchListener(later);
        // the door opens, the cashbox (A) and hopper 1 (G) are swapped, the bill box taken out
        gpio.setInput(1, false);
        // Opening input 1 moves the screen to the replace page.
        waitFor(() -> page() instanceof ServiceEmptyAutoReplacePage);
        waitFor(() -> heardSwitches.contains("off B"));
        Devices.dettachSwitchListener(later);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), thrown);
        // Closing inputs 0 and 6 marks the cashbox and hopper 1 replaced, and detaching the drop
        // box marks the bill box.
        gpio.setInput(0, true);
        gpio.setInput(6, true);
        acceptor.setDropboxAttached(false);
        // Three containers are marked: Cashbox, Hopper.1 and Billbox.
        waitFor(() -> Service.getEmptyContainers().values().stream().filter(v -> v).count() == 3);
        // Closing input 1 again ends the replacement and brings up the summary.
        gpio.setInput(1, true);
        waitFor(() -> page() instanceof ServiceEmptyAutoSummaryPage);
        assertTrue(shows("Hopper.2 box") && shows("Nie wymieniono"));

        // the operator corrects it: bill box not swapped after all, hopper 2 swapped
        click("Nie, wykonano inne operacje");
        // Answers to the page's questions, one click per answer, in the order the page asks them.
        for (String answer : new String[]{"Nie", "Tak", "Tak", "Tak"}) {
            click(answer);
        }
        page(ServiceEmptyAutoSummaryPage.class);
        // the acceptor listener went with the replace page: a listener attached now hears the
        // drop box after any left there
        CountDownLatch heard = new CountDownLatch(1);
        HardwareStateListener probe = new LoggingHardwareStateListener() {
            @Override
            public void stateChanged(Class<? extends HardwareDevice> device, int deviceId, StateRegister register, boolean value) {
                if (register == StateRegister.AcceptorDropboxDettached) {
                    heard.countDown();
                }
            }
        };
        Devices.attachCashAcceptorStateListener(probe);
        acceptor.setDropboxAttached(true);
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        Devices.dettachCashAcceptorStateListener(probe);
        // After the correction Billbox is no longer marked and Hopper.2 is; keys are turned into
        // names and sorted so the map compares by value.
        assertEquals(Map.of("Billbox", false, "Cashbox", true, "Hopper.1", true, "Hopper.2", true),
                new TreeMap<>(Service.getEmptyContainers().entrySet().stream().collect(
                        Collectors.toMap(e -> e.getKey().getName(), Map.Entry::getValue))));

        click("Tak potwierdzam");
        page(ServiceEmptyAutoEndPage.class);
        // billbox.1000 keeps 3 as the bill box was not emptied, cashbox.200 goes to 0, and the
        // hoppers take their replacement counts, 50 and 40.
        assertEquals("3 0 50 40", count("billbox.1000") + " " + count("cashbox.200") + " " + count("Hopper.1") + " " + count("Hopper.2"));
        waitFor(() -> prints(CashReport.class) == reports + 1);
        click("OK");
        page(StartPage.class);
    }

    @Test
    void autoLoadLoadsTheContainersWithTheCashInserted() throws Exception {
        cashManagement();
        int recycler = count("Recycler.1");
        int hopper = count("Hopper.2");
        int reports = prints(CashReport.class);
        click("Auto load");
        // A 1000 note goes to Recycler.1 (value 1000) and a 500 coin to Hopper.2 (value 500).
        EmulatedBillAcceptor.get(1).insertNote(1000);
        EmulatedChangeGiver.get(2).insertCoin(500);
        waitFor(() -> shows("Recycler.1") && shows("Hopper.2"));
        // Each inserted piece adds one to the count of its container.
        assertEquals((recycler + 1) + " " + (hopper + 1), count("Recycler.1") + " " + count("Hopper.2"));
        click("Done");
        page(ServiceCashPage.class);
        // Done saves the load and prints one report.
        waitFor(() -> prints(CashReport.class) == reports + 1);
    }
}
