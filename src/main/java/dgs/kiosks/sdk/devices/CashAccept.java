/*
 * Connects the kiosk's cash hardware to the rest of the SDK. It builds one change giver plus every
 * enabled bill acceptor and bill recycler from the device database config, then turns their events
 * into stored container counts and callbacks to a caller's CashAcceptListerner and
 * CashPayoutListener. A payout by sum goes through the recyclers in list order and then to the
 * change giver, each taking what the previous one left. A payout by number splits the declared
 * containers between the recyclers and the change giver, then gathers a DispenseCount per
 * container. Each payOut call overwrites the shared static payout state, so initDevices must run
 * before accepting or paying out. When emulation is allowed, the methods set RaspuiStatus flags
 * instead, and the debug methods feed in emulated events.
 */
package dgs.kiosks.sdk.devices;

import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.debug.RaspuiStatus;

import eu.prideno.common.logging.Log;
import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.Counter;
import eu.prideno.sdk.common.Currency;
import eu.prideno.sdk.common.DeviceHubConfig;
import eu.prideno.sdk.common.EscrowResponse;
import eu.prideno.sdk.common.HardwareDevice;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.HardwareType;
import eu.prideno.sdk.common.LoggingHardwareStateListener;
import eu.prideno.sdk.common.StateRegister;
import eu.prideno.sdk.common.cash.BillAcceptor;
import eu.prideno.sdk.common.cash.BillRecycler;
import eu.prideno.sdk.common.cash.BillRecyclerListener;
import eu.prideno.sdk.common.cash.CashContainerManagement;
import eu.prideno.sdk.common.cash.ChangeGiver;
import eu.prideno.sdk.common.cash.ChangeGiverListener;
import eu.prideno.sdk.common.cash.DispenseCount;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.Device;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every member is static, so the devices, listeners and payout progress are shared by the whole
 * process.
 */
public class CashAccept {

    /**
     * Filled by initBillDevice with instances whose runtime type is BillRecycler; payout by sum
     * tries them in this list order.
     */
    private static List<BillRecycler> billRecyclers = new ArrayList<>();
    /**
     * Bill devices that are not recyclers; they are only switched on and off for accepting.
     */
    private static List<BillAcceptor> billAcceptors = new ArrayList<>();
    /**
     * Only the first enabled change giver in the config; stays null if there is none or its
     * construction failed, and the null checks below skip it.
     */
    private static ChangeGiver changeGiver;

    /**
     * Set by startCashAccepting and left in place by stopCashAccepting, so stacking events after a
     * stop still reach it.
     */
    private static CashAcceptListerner cashInListener;
    /**
     * Replaced on every payOut call; all dispense and completion events go to the most recent
     * caller.
     */
    private static CashPayoutListener cashPayoutListener;

    /**
     * Outside subscribers that get every bill-device state and counter change after it has been
     * logged and stored.
     */
    private static ArrayList<HardwareStateListener> billRecyclerStateListeners = new ArrayList<>();
    private static ArrayList<HardwareStateListener> changeGiverStateListeners = new ArrayList<>();

    /**
     * Handed to the change giver constructor as its view of the hopper/tube containers. The
     * index-based getters read the containers snapshot, which stays null until refresh has run.
     */
    private static final CashContainerManagement containerManagement = new CashContainerManagement() {

        @Override
        public int getContainerCount() {
            // dbCash is only ever assigned inside refresh, so this guards against use before the
            // first refresh.
            if (dbCash == null) {
                throw new RuntimeException("Cash devices config not loaded");
            }
            // Counts from the live dbCash list, not from the containers snapshot, so it can differ
            // from the snapshot if the config changed since the last refresh.
            return (int) getChangeGiverContainers().count();
        }
        
        // Matches on the lowercased name prefix, so "Hopper1" and "tube.50" pass while "billbox"
        // or "recycler1" do not.
        private Stream<CashContainer> getChangeGiverContainers(){
            return dbCash.getCashContainers().stream()
                    .filter((CashContainer cc) -> {
                        String name = cc.getName().toLowerCase();
                        return name.startsWith("hopper") || name.startsWith("tube"); // support for possible hopper/tube group names
                    });
        }

        @Override
        public String getContainerName(int index) {
            if (dbCash == null) {
                throw new RuntimeException("Cash devices config not loaded");
            }
            // Index into the snapshot from the last refresh, in the order the config lists its
            // containers after filtering.
            return containers.get(index).getName();
        }

        @Override
        public int getContainerCount(String name) {
            if (dbCash == null) {
                throw new RuntimeException("Cash devices config not loaded");
            }
            // Looks the name up case-insensitively in the snapshot, not in the live config.
            return findContainer(name).getCount();
        }
        
        private CashContainer findContainer(String name){
            // With duplicate names, the first container in snapshot order is the one used.
            CashContainer cnt =  containers.stream().filter(cc -> cc.getName().equalsIgnoreCase(name)).findFirst().get();
            if (cnt == null){
                throw new RuntimeException("Container not found");
            }
            return cnt;
        }

        @Override
        public void setContainerCount(String name, int value) {
            if (dbCash == null) {
                throw new RuntimeException("Cash devices config not loaded");
            }
            try {
                // setState can fail with IOException, which is rethrown unchecked so callers of
                // the interface need no checked handling.
                findContainer(name).setState(value);
            } catch (IOException ex) {
                throw new RuntimeException("Cash state cannot be updated", ex);
            }
        }
        
        // Shared between refresh, which writes both fields, and all getters, which read them.
        DeviceDbConfig dbCash = null;
        List<CashContainer> containers = null;
        
        @Override
        public void refresh() {
            try {
                // Runs the reload on the AWT event thread and blocks the caller until it finishes,
                // so the snapshot is complete when refresh returns; called from the event thread
                // itself, invokeAndWait throws an Error instead.
                EventQueue.invokeAndWait(() -> {
                    dbCash = DeviceDbConfig.getInstance(true);
                    containers = getChangeGiverContainers().collect(Collectors.toList());
                });
            } catch (Exception ex) {
                // Interruption and any failure inside the reload are wrapped into one unchecked
                // exception; the fields then keep their earlier values or whatever the reload had
                // set.
                throw new RuntimeException("Container state cannot be updated", ex);
            }
        }

        // Unlike the name-based methods, the index-based getters do not check dbCash and read the
        // snapshot directly.
        @Override
        public int getContainerCount(int index) {
            return containers.get(index).getCount();
        }

        @Override
        public int getContainerValue(int index) {
            return containers.get(index).getValue();
        }

        @Override
        public int getContainerPriority(int index) {
            return containers.get(index).getPriority();
        }

        @Override
        public int getContainerHardwareIndex(int index) {
            return containers.get(index).getHardwareIndex();
        }
        
    };

    // CASH ACCEPTING
    static void initDevices() {
        // A change giver failure is caught and logged inside initChangeGiver, so the bill devices
        // are still initialized after it.
        initChangeGiver();
        initBillAcceptors();
        initBillRecyclers();
    }

    private static void initChangeGiver() {
        try {
            // Devices whose hub is disabled are dropped before one is chosen; only element 0 of
            // the rest is built.
            List<Device> changeGivers = DeviceDbConfig.getInstance(false)
                    .getDevicesByType(ChangeGiver.class)
                    .stream()
                    .filter(device -> device.getDeviceHub().isEnabled())
                    .collect(Collectors.toList());
            if (changeGivers.size() > 0) {
                Device changeGiverDevice = changeGivers.get(0);
                // The implementation class must have a public constructor with exactly these six
                // parameter types in this order, or the lookup fails and the catch below logs it.
                changeGiver = (ChangeGiver) changeGiverDevice.getImplementation().getConstructor(int.class, ConfigProvider.class, HardwareStateListener.class, ChangeGiverListener.class, boolean.class, CashContainerManagement.class).newInstance(changeGiverDevice.getDeviceId(),
                        new DeviceHubConfig(changeGiverDevice.getDeviceHub()),
                        changeGiverStateListener,
                        changeGiverListener, true, containerManagement);
                // Engaged only after the constructor succeeded; a failure in engage is caught
                // below, but changeGiver is already assigned by then.
                changeGiver.engage();
            }

        } catch (Exception ex) {
            // Any reflective or engage failure ends up here; the rest of the class then works as
            // if no change giver were configured.
            Log.error("Error while selecting implementation for change giver. Expected an interface extending " + ChangeGiver.class.getCanonicalName() + " in the Device entity.", ex);
        }
    }

    /**
     * Receives change giver events and routes them into container counts and the current payout
     * listener.
     */
    private static final ChangeGiverListener changeGiverListener = new ChangeGiverListener() {
        @Override
        public void itemAdded(int index, int value, Currency currency, boolean recyclable, String targetHopperName) {
            Log.info("Change giver " + index + " stacked " + value + " " + currency.name());
            // coinStacked takes hopper, value, index, which is a different argument order from
            // this callback.
            coinStacked(targetHopperName, value, index, currency);
        }

        @Override
        public void itemRetreived(int index, int value, int count, Currency currency, String sourceHopperName) {
            // Retrieved coins reduce the matching container's stored count before the payout
            // listener hears of them.
            coinDispensed(index, sourceHopperName, value, count, currency);
        }

        @Override
        public void itemRejected(int index) {
            
        }

        @Override
        public void disengagedByError(int index, String message) {
            
        }

        // Serves both payout modes: count > 0 closes one container of a by-number payout, and
        // value > 0 closes a by-sum payout; if both are positive, both callbacks fire.
        @Override
        public void payoutComplete(int index, String container, int count, int countRemaining, int value, int valueRemaining) {
            // requestedSum is copied first so the log and the callback report the same total.
            int requestedValue = requestedSum;
            Log.info("Change giver " + index + " payout complete. Requested total: " + requestedValue + " Requested: " + value + " Remaining " + valueRemaining);
            if (count > 0){
                // Relies on dispenseResult having been created by payOut(Map). For example, with
                // three declared containers, two recycler entries reported together in
                // dispensingByNumberDone and one hopper reported here bring the counter from 3 to
                // 0 and fire the map callback once.
                containersToPayOut--;
                // Records what actually came out: 10 requested with 3 remaining stores 7
                // dispensed.
                dispenseResult.get(container).setDispensed(count - countRemaining);
                if (containersToPayOut == 0 && cashPayoutListener != null){
                    cashPayoutListener.payoutComplete(dispenseResult);
                }
            }
            // Reports the full requested total and what the change giver could not pay. For
            // example, for payOut(5000), recyclers pay 4000 and pass 1000 on; if 200 stays unpaid,
            // the listener gets (5000, 200).
            if ((value > 0) && cashPayoutListener != null){
                cashPayoutListener.payoutComplete(requestedValue, valueRemaining);
            }
        }
    };

    
    /**
     * Logs each change through the parent class, stores it under "dev.change." plus the register
     * or counter ident, then passes it on to outside subscribers.
     */
    private static final LoggingHardwareStateListener changeGiverStateListener = new LoggingHardwareStateListener() {

        @Override
        public void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value) {
            super.stateChanged(deviceHandlerClass, deviceId, register, value);
            // Stored before subscribers are called, so a subscriber reading the state sees the new
            // value.
            DBHelper.setState("dev.change." + register.getIdent(), "change", value);
            
            changeGiverStateListeners.forEach(t -> t.stateChanged(deviceHandlerClass, deviceId, register, value));            
        }

        @Override
        public void counterChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, Counter counter, int value) {
            super.counterChanged(deviceHandlerClass, deviceId, counter, value);
            DBHelper.setState("dev.change." + counter.getIdent(), "change", value);
            if (changeGiverStateListeners != null) {
                changeGiverStateListeners.forEach(t -> t.counterChanged(deviceHandlerClass, deviceId, counter, value));
            }
        }
    };
    
    /**
     * Every container whose name matches is decreased, as the loop has no break, unlike
     * billDispensed.
     */
    private static void coinDispensed(int index, String container, int value, int count, Currency currency) {
        try {
            DeviceDbConfig ddc = DeviceDbConfig.getInstance(false);
            for (CashContainer cc : ddc.getCashContainers()) {
                if (cc.getName().equalsIgnoreCase(container)) {
                    // Counts and value move together: 3 coins of 200 call decreaseState(3, 600).
                    cc.decreaseState(count, count * value);
                }
            }
            // The listener hears of the coins only after the stored counts were updated.
            if (cashPayoutListener != null) {
                cashPayoutListener.coinDispensed(index, container, value, count, currency);
            }
        } catch (Exception ex) {
            // If a stored update throws, the loop and the listener call are skipped and the error
            // is only logged.
            Log.error(ex);
        }
    }

    private static void billDispensed(int index, String container, int value, Currency currency) {
        try {
            // Recycler bills are matched by denomination among the "recycler" containers of the
            // reporting device, not by exact name. "billbox" is matched by name. Only the first
            // match loses the piece, as billStacked credits only the first.
            boolean recycler = container.toLowerCase().startsWith("recycler");
            DeviceDbConfig ddc = DeviceDbConfig.getInstance(false);

            for (CashContainer cc : ddc.getCashContainers()) {
                // && binds tighter than ||, so this reads as (recycler container with the same
                // value on the same device) OR (both names are billbox); e.g. "recycler2"
                // reporting 2000 on device 3 decreases the first recycler* container of value 2000
                // belonging to device 3.
                if (recycler && cc.getName().toLowerCase().startsWith("recycler") && cc.getValue() == value && cc.getDevice().getDeviceId() == index
                        || (container.equalsIgnoreCase("billbox") && cc.getName().equalsIgnoreCase("billbox"))) {
                    cc.decreaseState(1, value);
                    break;
                }
            }

            // Notified even when no container matched, with the container name as the device
            // reported it.
            if (cashPayoutListener != null) {
                cashPayoutListener.billDispensed(index, container, value, currency);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Unlike initBillAcceptors, devices with no hub are skipped here before isEnabled is called.
     */
    private static void initBillRecyclers() {
        DeviceDbConfig.getInstance(false)
                .getDevicesByType(BillRecycler.class)
                .stream()
                .filter(device -> device.getDeviceHub() != null && device.getDeviceHub().isEnabled())
                .forEach(device -> initBillDevice(device));
    }

    /**
     * Each device is built and engaged on its own; one failing device is logged and does not stop
     * the others.
     */
    private static void initBillAcceptors() {
        DeviceDbConfig.getInstance(false)
                .getDevicesByType(BillAcceptor.class)
                .stream()
                .filter(device -> device.getDeviceHub().isEnabled())
                .forEach(device -> initBillDevice(device));
    }

    /**
     * Both acceptors and recyclers go through the five-argument constructor with the shared bill
     * listeners; which list a device joins depends on the runtime type of the instance, not on
     * which query found it.
     */
    private static void initBillDevice(Device device) {
        try {
            BillAcceptor billAcceptor = (BillAcceptor) device.getImplementation().getConstructor(int.class, ConfigProvider.class, HardwareStateListener.class, BillRecyclerListener.class, boolean.class).newInstance(device.getDeviceId(),
                    new DeviceHubConfig(device.getDeviceHub()),
                    billHardwareStateListener,
                    billRecyclerListener, true);
            // A device whose engage throws is left out of both lists, so it is never switched to
            // accepting.
            billAcceptor.engage();
            if (billAcceptor instanceof BillRecycler) {
                billRecyclers.add((BillRecycler) billAcceptor);
            }
            else{
                billAcceptors.add(billAcceptor);
            }
        } catch (Exception ex) {
            Log.error("Error while initializing bill recycler for deviceId " + device.getDeviceId(), ex);
        }
    }

    /**
     * One listener instance serves every bill device; the index argument tells which device
     * reported.
     */
    private static final BillRecyclerListener billRecyclerListener = new BillRecyclerListener() {
        @Override
        public void billStacked(int index, String container, int value, Currency currency) {
            // The log divides with integers, so a value of 2050 prints as 20.
            Log.info("Acceptor " + index + " stacked " + value / 100 + " " + currency.name());
            CashAccept.billStacked(container, value, index, currency);
        }

        @Override
        public void billReturned(int index, String container, int value, Currency currency) {
            Log.info("Acceptor " + index + " returned " + value / 100 + " " + currency.name());
        }

        @Override
        public void billEscrow(int index, int value, Currency currency, EscrowResponse response) {
            Log.info("Acceptor " + index + " escrow " + value / 100 + " " + currency.name());
            // Every bill held in escrow is stacked at once, with no check of value or currency.
            response.escrowStack();
        }

        @Override
        public void disengagedByError(int index, String message) {
            Log.info("Acceptor " + index + " disengaged: " + message);
            DBHelper.addEventError(Devices.getDeviceIdent("bill", index, "err.disengaged"), "Rozłączono z powodu błędu: " + message);
        }

        @Override
        public void billRejected(int index) {
            Log.info("Acceptor " + index + " bill rejected");
        }

        // Moves a by-sum payout along: whatever remains goes to the next recycler, then to the
        // change giver, and only when neither exists is the listener told the shortfall.
        @Override
        public void dispensingByValueDone(int index, int valueRequested, int valueRemaining, Currency currency) {
            Log.info("Acceptor " + index + " dispensing done. remaining " + valueRemaining / 100);
            if (valueRemaining > 0) {
                // Starts from 0, set by payOut(int, ...). For example, with two recyclers and
                // payOut(5000), recycler 0 leaves 2000, index 1 gets 2000 and leaves 500, and then
                // index 2 is past the list, so the change giver is asked for 500.
                billRecyclerPayOutIndex++;
                if (billRecyclerPayOutIndex < billRecyclers.size()) {
                    billRecyclers.get(billRecyclerPayOutIndex).requestDispense(valueRemaining);
                } else if (changeGiver != null) {
                    changeGiver.requestDispense(valueRemaining);
                } else if (cashPayoutListener != null) {
                    cashPayoutListener.payoutComplete(requestedSum, valueRemaining);
                }
            } else if (cashPayoutListener != null) {
                cashPayoutListener.payoutComplete(requestedSum, valueRemaining);
            }
        }
        
        // Recycler results are merged under their container names, replacing the requested
        // DispenseCount entries that payOut(Map) put there.
        @Override
        public void dispensingByNumberDone(int index, Map<String, DispenseCount> values, Currency currency) {
            Log.info("Acceptor " + index + " dispensing by number done");
            dispenseResult.putAll(values);
            // Decreases by the number of containers in this report, so one recycler report can
            // close several declared containers at once.
            containersToPayOut -= values.size();
            if (containersToPayOut == 0 && cashPayoutListener != null){
                cashPayoutListener.payoutComplete(dispenseResult);
            }
        }

        @Override
        public void billRetreived(int index, String container, int value, Currency currency) {
            Log.info("Acceptor " + index + " retreived " + value / 100 + " " + currency.name());
            // billDispensed updates the stored counts and then tells the payout listener.
            CashAccept.billDispensed(index, container, value, currency);
        }
    };
    
    /**
     * Same flow as the change giver state listener, but keyed under "dev.bill." and fanned out to
     * the bill subscribers.
     */
    private static final LoggingHardwareStateListener billHardwareStateListener = new LoggingHardwareStateListener() {

        @Override
        public void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value) {
            super.stateChanged(deviceHandlerClass, deviceId, register, value);
            DBHelper.setState("dev.bill." + register.getIdent(), "bill", value);
            billRecyclerStateListeners.forEach(t -> t.stateChanged(deviceHandlerClass, deviceId, register, value));
        }

        @Override
        public void counterChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, Counter counter, int value) {
            super.counterChanged(deviceHandlerClass, deviceId, counter, value);
            DBHelper.setState("dev.bill." + counter.getIdent(), "bill", value);
            billRecyclerStateListeners.forEach(t -> t.counterChanged(deviceHandlerClass, deviceId, counter, value));
        }
    };

    /**
     * A no-op unless emulation is allowed; it stores the state and then notifies subscribers as if
     * a real device had changed.
     */
    public static void debugDeviceStatus(HardwareType device, StateRegister register, boolean value) throws Exception {
        if (!RaspuiStatus.getInstance().isEmulationAllowed()) {
            return;
        }
        // Blocks until the work has run on the AWT event thread, so it cannot be called from that
        // thread.
        EventQueue.invokeAndWait(() -> {
            DBHelper.setState("dev." + device.getDeviceStatusName() + "." + register.getIdent(), device.getDeviceStatusName(), value);

            // Both cases report with device id 1; other HardwareType values only update the stored
            // state.
            switch (device) {
                case BillAcceptor:
                    billRecyclerStateListeners.forEach(t -> t.stateChanged(BillRecycler.class, 1, register, value));
                    break;
                case ChangeGiver:
                    changeGiverStateListeners.forEach(t -> t.stateChanged(BillRecycler.class, 1, register, value));
                    break;
            }
        });
    }
    
    /**
     * Total value paid out in emulation since the last payOut(int, ...), which resets it to 0.
     */
    static int debugPayoutSum = 0;

    /**
     * Ends an emulated payout. A requested cash of 0 marks a by-number payout, as set by
     * payOut(Map), and then the collected counts are reported.
     */
    public static void debugCashOperationDone() throws Exception {
        if (!RaspuiStatus.getInstance().isEmulationAllowed()) {
            return;
        }
        EventQueue.invokeAndWait(() -> {
            if (cashPayoutListener != null) {
                if (STATUS.getCashRequested() == 0 && dispenseResult != null){
                  cashPayoutListener.payoutComplete(dispenseResult);
                }
                else{
                  // For example, with 5000 requested and three emulated 1000 bills dispensed, this
                  // reports (5000, 2000).
                  cashPayoutListener.payoutComplete(requestedSum, requestedSum - debugPayoutSum);  
                }
            }
            // The waiting flags are cleared even when no payout listener is set.
            STATUS.setAwaitingCashOut(false);
            STATUS.setDispenseContainers(null);
        });
    }

    /**
     * Emulates one cash event: a positive change inserts that many pieces, a negative change
     * dispenses that many, and 0 does nothing.
     */
    public static void debugCashOperation(String containerName, int value, int change, Currency currency) throws Exception {
        if (!RaspuiStatus.getInstance().isEmulationAllowed()) {
            return;
        }
        EventQueue.invokeAndWait(() -> {
            // Pieces are only stacked when a cash-in listener is set, so the stored counts stay
            // untouched while no one is accepting.
            if (change > 0) {
                int count = change;
                if (cashInListener != null) {
                    // Finds the owning device of the first container named exactly containerName
                    // or containerName.value (e.g. "billbox" with 2000 matches "billbox.2000");
                    // with no match it uses device 0.
                    int deviceId = DeviceDbConfig.getInstance(false).getCashContainers().stream().filter(cc -> cc.getDevice() != null && (cc.getName().equalsIgnoreCase(containerName)
                            || cc.getName().equalsIgnoreCase(containerName + "." + value))).mapToInt(cc -> cc.getDevice().getDeviceId()).findFirst().orElse(0);
                    for (int i = 0; i < count; i++) {
                        // The value alone chooses the path: 500 or less counts as a coin, anything
                        // above as a bill.
                        if (value <= 500) {
                            coinStacked(containerName, value, deviceId, currency);
                        } else {
                            CashAccept.billStacked(containerName, value, deviceId, currency);
                        }
                    }
                }
            } else if (change < 0) {
                int count = -change;
                // Dispensing 2 pieces of 1000 adds 2000 toward the remainder that
                // debugCashOperationDone reports.
                debugPayoutSum += count*value;
                DeviceDbConfig ddc = DeviceDbConfig.getInstance(false);
                for (CashContainer cc : ddc.getCashContainers()) {
                    if (cc.getName().equalsIgnoreCase(containerName)) {
                        try {
                            // A failed stored update is logged, and the emulated dispense still
                            // counts toward the payout result.
                            cc.decreaseState(count, count * value);
                        } catch (IOException ex) {
                            Log.error(ex);
                        }
                        // Only containers that were declared in a by-number payout have an entry
                        // to update; others are skipped.
                        if (dispenseResult != null){
                            DispenseCount dc = dispenseResult.get(cc.getName());
                            if (dc != null){
                                dc.setDispensed(dc.getDispensed() + count);
                            }
                        }
                    }
                }
                if (cashPayoutListener != null) {
                    // Coins are reported in one call with the count, and bills in one call per
                    // piece, all under device index 0.
                    if (value <= 500) {
                        cashPayoutListener.coinDispensed(0, containerName, value, count, currency);
                    } else {
                        for(int i=0; i<count; i++){
                            cashPayoutListener.billDispensed(0, containerName, value, currency);   
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes the listener before branching, so emulated events also reach it.
     */
    static void startCashAccepting(CashAcceptListerner deviceCashInListener) {
        cashInListener = deviceCashInListener;

        // In emulation no hardware is touched; only the status flag is raised.
        if (STATUS.isEmulationAllowed()) {
            STATUS.setCashAccepted(true);
            return;            
        }
        for (BillRecycler billRecycler : billRecyclers) {
            billRecycler.setAccepting(true);
        }
        for (BillAcceptor billAcceptor : billAcceptors) {
            billAcceptor.setAccepting(true);
        }
        if (changeGiver != null) {
            changeGiver.setAccepting(true);
        }                
    }

    /**
     * Always switches off the real devices too, even in emulation, where they were never switched
     * on.
     */
    static void stopCashAccepting() {
        for (BillRecycler billRecycler : billRecyclers) {
            billRecycler.setAccepting(false);
        }
        for (BillAcceptor billAcceptor : billAcceptors) {
            billAcceptor.setAccepting(false);
        }
        if (changeGiver != null) {
            changeGiver.setAccepting(false);
        }
        // The cash-in listener stays set; only accepting is switched off.
        STATUS.setCashAccepted(false);
        
    }

    // CASH PAYOUT
    static boolean requestCompleted = false;
    /**
     * The total of the current payout; by sum it is the argument, and by number it is the sum of
     * value times count.
     */
    static int requestedSum = 0;
    /**
     * Position in billRecyclers of the recycler now dispensing a by-sum payout.
     */
    static int billRecyclerPayOutIndex = 0;

    /**
     * Starts a by-sum payout with the first recycler, or with the change giver if there is none;
     * the rest moves on through the dispense callbacks.
     */
    public static void payOut(int sum, CashPayoutListener listener) {
        requestedSum = sum;
        cashPayoutListener = listener;
        requestCompleted = false;

        if (STATUS.isEmulationAllowed()) {
            debugPayoutSum = 0;
            STATUS.setAwaitingCashOut(true);
            STATUS.setCashRequested(sum);
            return;
        }

        // Reset only for real hardware; emulation does not use the recycler cascade.
        billRecyclerPayOutIndex = 0;
        if (billRecyclers != null && !billRecyclers.isEmpty()) {
            billRecyclers.get(0).requestDispense(sum);
        } else if (changeGiver != null){
            changeGiver.requestDispense(sum);
        }
        else {
            // With no payout device at all, the listener is told at once that the whole sum
            // remains unpaid.
            cashPayoutListener.payoutComplete(sum, sum);
        }
    }

    /**
     * Credits one stacked bill to one container and then tells the cash-in listener.
     */
    private static void billStacked(String container, int value, int index, Currency currency) {
        // "billbox" names get the value added, so "billbox" with 2000 is matched against
        // "billbox.2000".
        if (container.toLowerCase().startsWith("billbox")){
            container = container + "." + value;
        }
        boolean recycler = container.toLowerCase().startsWith("recycler");
        boolean found = false;
        DeviceDbConfig ddc = DeviceDbConfig.getInstance(false);
        for (CashContainer cc : ddc.getCashContainers()) {
            boolean ccIsRecycler  = cc.getName().toLowerCase().startsWith("recycler");
            // A container qualifies only on the reporting device: recyclers match by denomination,
            // and all others by exact name, ignoring case.
            if (index == cc.getDevice().getDeviceId() // device
                    && ((recycler && ccIsRecycler && cc.getValue() == value) // is recycler
                        || container.equalsIgnoreCase(cc.getName()))) { // container name
                try {
                    cc.increaseState(1, value);
                    found = true;
                } catch (IOException ex) {
                    Log.error(ex);
                    // If the stored update fails, the search goes on to the next matching
                    // container instead of stopping.
                    continue;
                }
                break;                
            }
        }
        // A bill with no container is only logged; the listener is still notified below.
        if (!found) {
            Log.error("No container found for bill index: " + index + ", container: " + container + ", value: " + value);
        }        
        
        String containerToNotify = container;
        // Queued on the AWT event thread, so the listener runs after this method returns, and it
        // sees the adjusted container name.
        EventQueue.invokeLater(() -> {
            if (cashInListener != null) {
                cashInListener.billStacked(index, containerToNotify, value, currency);
            }
        });
    }

    /**
     * Same flow as billStacked for coins, but matched only by exact name on the reporting device.
     */
    private static void coinStacked(String targetHopperName, int value, int index, Currency currency) {
        // "cashbox" names get the coin value added, e.g. "cashbox" with 200 becomes "cashbox.200".
        if (targetHopperName.toLowerCase().startsWith("cashbox")){
            targetHopperName = targetHopperName + "." + String.valueOf(value);
        }
        boolean found = false;
        DeviceDbConfig ddc = DeviceDbConfig.getInstance(false);
        for (CashContainer cc : ddc.getCashContainers()) {
            // No denomination match here, unlike recycler bills; a hopper name must match exactly.
            if (cc.getDevice().getDeviceId() == index 
                    && cc.getName().equalsIgnoreCase(targetHopperName)){
                try {
                    cc.increaseState(1, value);
                    found = true;
                } catch (IOException ex) {
                    Log.error(ex);
                    continue;
                }
                break;
            }
        }
        if (!found) {
            Log.error("No container found for coin index: " + index + ", container: " + targetHopperName + ", value: " + value);
        }
        String hopperToNotify = targetHopperName;
        EventQueue.invokeLater(() -> {            
            if (cashInListener != null) {
                cashInListener.coinStacked(index, hopperToNotify, value, currency);
            }

        });
    }
    
    /**
     * The emulation flag and the cash-out status that the accepting and payout methods branch on.
     */
    private static final RaspuiStatus STATUS = RaspuiStatus.getInstance();
    
    // Pay out by number
    private static int containersToPayOut = 0;
    /**
     * Keyed by container name; null until the first by-number payout, and replaced by each one.
     */
    private static Map<String, DispenseCount> dispenseResult = null;
 
    /**
     * Starts a payout of given piece counts per container; completion fires once every declared
     * container has reported.
     */
    public static void payOut(Map<CashContainer, Integer> declaration, CashPayoutListener listener) {
        // For example, {recycler of 2000 × 2, hopper of 200 × 5} gives 4000 + 1000 = 5000.
        requestedSum = declaration.entrySet().stream().mapToInt(k -> k.getKey().getValue() * k.getValue()).sum();
        requestCompleted = true;
        cashPayoutListener = listener;
        containersToPayOut = declaration.size();
        dispenseResult = new HashMap<>();

        // The request state above is set before this branch, so debugCashOperationDone finds it in
        // emulation too.
        if (STATUS.isEmulationAllowed()) {
            STATUS.setCashRequested(0);
            STATUS.setDispenseContainers(String.join(",", declaration.keySet().stream().map(cc -> cc.getName()).collect(Collectors.toList())));
            STATUS.setAwaitingCashOut(true);
            return;
        }
        // One request collects all recycler containers and is sent after the loop, while change
        // giver containers are requested one at a time.
        BillRecycler.BillRecyclerDispense billRecyclerDispense = new BillRecycler.BillRecyclerDispense();
        declaration.forEach((k, v) -> {           
            // The container name alone decides the route: names starting with "recycler" go to the
            // bill recyclers, all others to the change giver.
            if (k.getName().toLowerCase().startsWith("recycler")){
                billRecyclerDispense.addContainer(k.getName(), k.getValue(), v);
            } else {
                changeGiver.requestDispenseByNum(k.getName(), v);
            }
            dispenseResult.put(k.getName(), new DispenseCount(k.getValue(), v));
        });
        
        // The same request goes to every recycler, including when no recycler container was
        // declared.
        billRecyclers.forEach(k -> k.requestDispenseByNum(billRecyclerDispense));
    }
    
    /**
     * Added listeners get bill-device state and counter changes, and the BillAcceptor changes from
     * debugDeviceStatus; a listener added twice is called twice.
     */
    static void attachCashAcceptorStateListener(HardwareStateListener hardwareStateListener) {
        billRecyclerStateListeners.add(hardwareStateListener);
    }

    static void dettachCashAcceptorStateListener(HardwareStateListener hardwareStateListener) {
        billRecyclerStateListeners.remove(hardwareStateListener);
    }

    /**
     * Added listeners get change giver state and counter changes, and the ChangeGiver changes from
     * debugDeviceStatus.
     */
    static void attachChangeGiverStateListener(HardwareStateListener hardwareStateListener) {
        changeGiverStateListeners.add(hardwareStateListener);
    }

    static void dettachChangeGiverStateListener(HardwareStateListener hardwareStateListener) {
        changeGiverStateListeners.remove(hardwareStateListener);
    }
}
