/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.Counter;
import eu.prideno.sdk.common.EmulatedDevice;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.StateRegister;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.util.Comparator;
import java.util.stream.IntStream;

/**
 * Emulated coin change giver (Device.Implementation = this class, Type = ChangeGiver). Coins come in
 * through insertCoin; a coin goes to a hopper or tube of this device with its value and room left,
 * otherwise to its "cashbox.&lt;value&gt;" container; a coin with neither is refused. Payouts take coins from the containers the application manages.
 */
public class EmulatedChangeGiver extends EmulatedDevice implements ChangeGiver {

    private final ChangeGiverListener listener;
    private final CashContainerManagement containers;
    private int accepted;
    private int dispensed;

    public EmulatedChangeGiver(int deviceId, ConfigProvider config, HardwareStateListener stateListener,
            ChangeGiverListener listener, boolean enabled, CashContainerManagement containers) {
        super(deviceId, config, stateListener);
        this.listener = listener;
        this.containers = containers;
    }

    /**
     * @return the engaged emulated change giver with this device id, or null
     */
    public static EmulatedChangeGiver get(int deviceId) {
        return find(EmulatedChangeGiver.class, deviceId);
    }

    @Override
    public void setAccepting(boolean accepting) {
        run(() -> {
            this.accepting = accepting;
            state(StateRegister.Accepting, accepting);
        });
    }

    /**
     * A coin of this value (minor units) is inserted.
     */
    public void insertCoin(int value) {
        run(() -> {
            if (!engaged || !accepting) {
                listener.itemRejected(deviceId);
                return;
            }
            String hopper = DeviceDbConfig.getInstance(false).getCashContainers().stream()
                    .filter(cc -> cc.getDevice() != null && cc.getDevice().getDeviceId() == deviceId && cc.getValue() == value
                            && (cc.getName().toLowerCase().startsWith("hopper") || cc.getName().toLowerCase().startsWith("tube"))
                            && (cc.getCapacity() <= 0 || cc.getCount() < cc.getCapacity()))
                    .min(Comparator.comparingInt(CashContainer::getPriority))
                    .map(CashContainer::getName)
                    .orElse(null);
            if (hopper == null && DeviceDbConfig.getInstance(false).getCashContainers().stream().noneMatch(cc -> cc.getDevice() != null
                    && cc.getDevice().getDeviceId() == deviceId && cc.getName().equalsIgnoreCase("cashbox." + value))) {
                listener.itemRejected(deviceId);
                return;
            }
            listener.itemAdded(deviceId, value, currency, hopper != null, hopper != null ? hopper : "cashbox");
            counter(Counter.ItemsAccepted, ++accepted);
        });
    }

    /**
     * Pays out up to value, biggest coins first (then by priority).
     */
    @Override
    public void requestDispense(int value) {
        run(() -> {
            containers.refresh();
            int remaining = value;
            int[] order = IntStream.range(0, containers.getContainerCount()).boxed()
                    .sorted(Comparator.comparingInt((Integer i) -> -containers.getContainerValue(i))
                            .thenComparingInt(containers::getContainerPriority))
                    .mapToInt(Integer::intValue).toArray();
            for (int i : order) {
                int coin = containers.getContainerValue(i);
                int n = coin > 0 ? Math.min(remaining / coin, containers.getContainerCount(i)) : 0;
                if (n > 0) {
                    listener.itemRetreived(deviceId, coin, n, currency, containers.getContainerName(i));
                    remaining -= n * coin;
                    counter(Counter.ItemsDispensed, dispensed += n);
                }
            }
            listener.payoutComplete(deviceId, null, 0, 0, value, remaining);
        });
    }

    /**
     * Pays count coins from the named container, or as many as it holds.
     */
    @Override
    public void requestDispenseByNum(String containerName, int count) {
        run(() -> {
            containers.refresh();
            int n = 0;
            for (int i = 0; i < containers.getContainerCount(); i++) {
                if (containers.getContainerName(i).equalsIgnoreCase(containerName)) {
                    n = Math.max(0, Math.min(count, containers.getContainerCount(i)));
                    if (n > 0) {
                        listener.itemRetreived(deviceId, containers.getContainerValue(i), n, currency, containers.getContainerName(i));
                        counter(Counter.ItemsDispensed, dispensed += n);
                    }
                    break;
                }
            }
            listener.payoutComplete(deviceId, containerName, count, count - n, 0, 0);
        });
    }
}
