/*
 * Checks payouts when only bill recyclers pay: the change giver is created disabled, and a second
 * recycler holding the same note value is also disabled. A 3000 payout by value pays one 2000 note
 * from Recycler.1 and reports 1000 unpaid. A by-count payout then takes Recycler.1's second note,
 * while Recycler.2 keeps its three notes.
 */
package dgs.kiosks.sdk.devices;

import static dgs.kiosks.sdk.devices.CashTestSupport.container;
import static dgs.kiosks.sdk.devices.CashTestSupport.device;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dgs.kiosks.sdk.debug.RaspuiStatus;
import dgs.kiosks.sdk.devices.CashTestSupport.Payout;

import eu.prideno.sdk.common.cash.BillRecycler;
import eu.prideno.sdk.common.cash.ChangeGiver;
import eu.prideno.sdk.common.cash.EmulatedBillRecycler;
import eu.prideno.sdk.common.cash.EmulatedChangeGiver;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("devices")
class PayoutWithoutChangeGiverTest {

    @Test
    void payoutsCompleteWhenTheRecyclersRunShortAndNoChangeGiverIsThere() throws Exception {
        // A database of its own, so the devices and counts of DevicesTest are not seen here.
        CashTestSupport.startDatabase("test_devices_no_change_giver");
        device(ChangeGiver.class, EmulatedChangeGiver.class, false);
        // The enabled recycler holds two 2000 notes.
        container(device(BillRecycler.class, EmulatedBillRecycler.class, true), "Recycler.1", 2000, 2, 1);
        // a note of the same value on another recycler (off) that pays nothing
        container(device(BillRecycler.class, EmulatedBillRecycler.class, false), "Recycler.2", 2000, 3, 1);
        RaspuiStatus.getInstance().setEmulationAllowed(false);
        SwingUtilities.invokeAndWait(Devices::initDevices);

        Payout byValue = new Payout();
        SwingUtilities.invokeAndWait(() -> CashAccept.payOut(3000, byValue));
        // Only one 2000 note fits into 3000, and nothing enabled holds 1000, so 1000 stays unpaid.
        assertEquals("3000/1000", byValue.await());
        assertEquals(List.of("Recycler.1 2000"), byValue.pieces);

        CashContainer recycler = DeviceDbConfig.getInstance(true).getCashContainers().stream()
                .filter(cc -> cc.getName().equals("Recycler.1")).findFirst().get();
        Payout byCount = new Payout();
        // One note by count: of Recycler.1's two notes, one went in the payout above and this
        // takes the other.
        SwingUtilities.invokeAndWait(() -> CashAccept.payOut(Map.of(recycler, 1), byCount));
        assertEquals("Recycler.1=1", byCount.await());
        assertEquals(0, CashTestSupport.count("Recycler.1"));
        // The disabled recycler is never touched and keeps its 3 notes.
        assertEquals(3, CashTestSupport.count("Recycler.2"));
    }
}
