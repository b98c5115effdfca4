/*
 * Tests Devices and CashAccept against emulated cash and GPIO hardware on their own database.
 * startDevices creates the devices and their containers through CashTestSupport, then runs
 * Devices.initDevices once on the Swing thread. The tests then share these static device ids and
 * the container counts. Hardware events are fed through the emulators, and results are checked in
 * three places: the listener callbacks, the State rows and the CashContainer and CashFlow tables.
 * Listener attach, detach and payout calls are all made on the Swing thread with invokeAndWait.
 */
package dgs.kiosks.sdk.devices;

import static dgs.kiosks.sdk.devices.CashTestSupport.container;
import static dgs.kiosks.sdk.devices.CashTestSupport.count;
import static dgs.kiosks.sdk.devices.CashTestSupport.device;
import static dgs.kiosks.sdk.devices.CashTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.devices.CashTestSupport.Payout;
import dgs.kiosks.sdk.debug.RaspuiStatus;

import eu.prideno.db.DB;
import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.HardwareDevice;
import eu.prideno.sdk.common.LoggingHardwareStateListener;
import eu.prideno.sdk.common.StateRegister;
import eu.prideno.sdk.common.cash.BillAcceptor;
import eu.prideno.sdk.common.cash.BillRecycler;
import eu.prideno.sdk.common.cash.ChangeGiver;
import eu.prideno.sdk.common.cash.EmulatedBillAcceptor;
import eu.prideno.sdk.common.cash.EmulatedBillRecycler;
import eu.prideno.sdk.common.cash.EmulatedChangeGiver;
import eu.prideno.sdk.common.gpio.EmulatedGPIO;
import eu.prideno.sdk.common.gpio.IntegratedGPIO;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.EventQueue;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("devices")
class DevicesTest {

    /**
     * Ids returned by device(), set once in startDevices and used by every test to reach the
     * emulators.
     */
    static int changeGiver, acceptor, disabledAcceptor;

    @BeforeAll
    static void startDevices() throws Exception {
        // Comes first, so that the devices, the containers and initDevices below all work on the
        // database named test_devices.
        CashTestSupport.startDatabase("test_devices");
        changeGiver = device(ChangeGiver.class, EmulatedChangeGiver.class, true);
        acceptor = device(BillAcceptor.class, EmulatedBillAcceptor.class, true);
        // Created with false; the first test asserts that no emulated acceptor exists for this id
        // after initDevices.
        disabledAcceptor = device(BillAcceptor.class, EmulatedBillAcceptor.class, false);
        int recycler1 = device(BillRecycler.class, EmulatedBillRecycler.class, true);
        int recycler2 = device(BillRecycler.class, EmulatedBillRecycler.class, true);
        // Its id is not kept; the GPIO test reaches the emulator as EmulatedGPIO.get(0).
        device(IntegratedGPIO.class, EmulatedGPIO.class, true);
        // The hoppers hold 200 and 100 coins. The 300 payout takes one of each, and the 50 coin
        // inserted later is credited to cashbox.50.
        container(changeGiver, "Hopper.1", 200, 10, 1);
        container(changeGiver, "Hopper.2", 100, 10, 2);
        container(changeGiver, "cashbox.50", 50, 0, 3);
        container(acceptor, "billbox.1000", 1000, 0, 1);
        // Recycler.1 holds one 2000 note and Recycler.2 two 1000 notes. A 3000 payout takes 2000 +
        // 1000, which leaves one note on Recycler.2 for the by-count payout.
        container(recycler1, "Recycler.1", 2000, 1, 1);
        container(recycler2, "Recycler.2", 1000, 2, 1);
        RaspuiStatus.getInstance().setEmulationAllowed(false);
        // invokeAndWait blocks until initDevices has finished on the event thread, so every test
        // starts after it.
        SwingUtilities.invokeAndWait(Devices::initDevices);
    }

    /**
     * Reads the State value stored for a class and component, or whatever DBHelper gives when
     * there is no row.
     */
    static String state(String clas, String component) {
        return DBHelper.getState(clas, component);
    }

    @Test
    void initDevicesStartsTheEnabledDevicesAndTheirStatesReachState() throws Exception {
        // Polled rather than read once, since the test does not rely on the engaged states being
        // written by the time initDevices returns.
        waitFor(() -> "1".equals(state("dev.change.engaged", "change")) && "1".equals(state("dev.bill.engaged", "bill"))
                && "1".equals(state("dev.gpio.engaged", "gpio")));
        assertNull(EmulatedBillAcceptor.get(disabledAcceptor));
    }

    @Test
    void insertedCashCreditsItsContainerAndTheListenerHearsItOnTheSwingThread() throws Exception {
        // Read first, because the payout test also takes a coin from Hopper.1 and the test order
        // is not fixed here.
        int hopperBefore = count("Hopper.1");
        // A thread-safe list: callbacks add to it on the Swing thread while the test thread polls
        // its size.
        List<String> heard = new CopyOnWriteArrayList<>();
        SwingUtilities.invokeAndWait(() -> Devices.startCashAccepting(new CashAcceptListerner() {
            @Override
            public void billStacked(int index, String container, int value, Currency currency) {
                // Each entry starts with whether the callback ran on the event dispatch thread;
                // the assertion expects "true".
                heard.add(EventQueue.isDispatchThread() + " " + index + " " + container + " " + value);
            }

            @Override
            public void coinStacked(int index, String hopper, int value, Currency currency) {
                heard.add(EventQueue.isDispatchThread() + " " + index + " " + hopper + " " + value);
            }
        }));
        // A 200 coin goes to Hopper.1, a 50 coin to cashbox.50 and a 1000 note to billbox.1000.
        // Three callbacks are expected in no fixed order, hence the Set comparison below.
        EmulatedChangeGiver.get(changeGiver).insertCoin(200);
        EmulatedChangeGiver.get(changeGiver).insertCoin(50);
        EmulatedBillAcceptor.get(acceptor).insertNote(1000);
        waitFor(() -> heard.size() == 3);
        // Stopped only after all three events are heard, so none is lost.
        SwingUtilities.invokeAndWait(Devices::stopCashAccepting);

        assertEquals(Set.of("true " + changeGiver + " Hopper.1 200", "true " + changeGiver + " cashbox.50 50",
                "true " + acceptor + " billbox.1000 1000"), Set.copyOf(heard));
        // One more 200 piece in Hopper.1 for the single coin inserted.
        assertEquals(hopperBefore + 1, count("Hopper.1"));
        assertEquals(1000, DB.getDB().select("CashContainer", "Name", "billbox.1000").getInteger("Sum"));
        // Exactly one CashFlow row for the 50 coin with Change set to 1.
        assertEquals(1, DB.getDB().select("CashFlow", "CashContainerName, Value, Change", "cashbox.50", 50, 1).getRowCount());
    }

    @Test
    void paysOutByValueThroughTheRecyclersThenTheChangeGiverAndByCount() throws Exception {
        // the second recycler completes the request, which is reported whole
        Payout recyclers = new Payout();
        // The answer reads as the requested value and the value left unpaid: 3000/0 here, and
        // 3000/1000 in PayoutWithoutChangeGiverTest, where only 2000 is paid.
        SwingUtilities.invokeAndWait(() -> CashAccept.payOut(3000, recyclers));
        assertEquals("3000/0", recyclers.await());
        assertEquals(List.of("Recycler.1 2000", "Recycler.2 1000"), recyclers.pieces);

        Payout coins = new Payout();
        // 300 is below every recycler note, so the change giver pays 200 + 100 from the two
        // hoppers.
        SwingUtilities.invokeAndWait(() -> CashAccept.payOut(300, coins));
        assertEquals("300/0", coins.await());
        assertEquals(List.of("Hopper.1 200x1", "Hopper.2 100x1"), coins.pieces);

        // LinkedHashMap keeps the order in which getCashContainers() lists the two containers.
        Map<CashContainer, Integer> declaration = new LinkedHashMap<>();
        for (CashContainer cc : DeviceDbConfig.getInstance(true).getCashContainers()) {
            if (cc.getName().equals("Hopper.2") || cc.getName().equals("Recycler.2")) {
                // Two coins from Hopper.2 and one note from Recycler.2, its last one after the
                // 3000 payout.
                declaration.put(cc, cc.getName().equals("Hopper.2") ? 2 : 1);
            }
        }
        int hopperBefore = count("Hopper.2");
        Payout byCount = new Payout();
        SwingUtilities.invokeAndWait(() -> CashAccept.payOut(declaration, byCount));
        assertEquals("Hopper.2=2 Recycler.2=1", byCount.await());
        assertEquals(hopperBefore - 2, count("Hopper.2"));
        // Recycler.2 started with 2 notes; 1 went in the 3000 payout and 1 here, leaving 0.
        assertEquals(0, count("Recycler.2"));
    }

    @Test
    void gpioInputsReachTheSwitchListenersAndAcceptorStatesTheirListeners() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        SwitchListener switches = new SwitchListener() {
            @Override
            public void switchedOn(String switchId) {
                heard.add(EventQueue.isDispatchThread() + " on " + switchId);
            }

            @Override
            public void switchedOff(String switchId) {
                heard.add(EventQueue.isDispatchThread() + " off " + switchId);
            }
        };
        // Only the dropbox register is recorded, so other acceptor state changes cannot inflate
        // the count of 3 waited for.
        LoggingHardwareStateListener acceptorStates = new LoggingHardwareStateListener() {
            @Override
            public void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value) {
                if (register == StateRegister.AcceptorDropboxDettached) {
                    heard.add(deviceId + " " + register + " " + value);
                }
            }
        };
        // Attached on the Swing thread before any input is changed, so no event is missed.
        SwingUtilities.invokeAndWait(() -> {
            Devices.attachSwitchListener(switches);
            Devices.attachCashAcceptorStateListener(acceptorStates);
        });
        // GPIO input 2 is reported as switch "C". It is turned on, then off.
        EmulatedGPIO.get(0).setInput(2, true);
        EmulatedGPIO.get(0).setInput(2, false);
        // Detaching the dropbox raises AcceptorDropboxDettached to true.
        EmulatedBillAcceptor.get(acceptor).setDropboxAttached(false);
        waitFor(() -> heard.size() == 3);
        // Detached again so that these listeners do not hear events from later tests.
        SwingUtilities.invokeAndWait(() -> {
            Devices.dettachSwitchListener(switches);
            Devices.dettachCashAcceptorStateListener(acceptorStates);
        });

        // The switch events arrive on the dispatch thread; the state listener entry carries no
        // thread flag.
        assertEquals(Set.of("true on C", "true off C", acceptor + " AcceptorDropboxDettached true"), Set.copyOf(heard));
        // The last switch event was "off", so the stored switch state is "0".
        assertEquals("0", state("gpio.switch", "C"));
        assertEquals("1", state("dev.bill.dropbox.detached", "bill"));
    }
}
