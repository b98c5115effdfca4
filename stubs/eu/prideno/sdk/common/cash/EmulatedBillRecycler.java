/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.Counter;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Emulated note recycler (Device.Implementation = this class, Type = BillRecycler). A stacked note
 * goes to a "Recycler.N" container of this device with its value and room left, otherwise to the
 * billbox; payouts take notes from those containers.
 */
public class EmulatedBillRecycler extends EmulatedBillAcceptor implements BillRecycler {

    private int dispensed;

    public EmulatedBillRecycler(int deviceId, ConfigProvider config, HardwareStateListener stateListener,
            BillRecyclerListener listener, boolean enabled) {
        super(deviceId, config, stateListener, listener, enabled);
    }

    private List<CashContainer> recyclers(boolean reload) {
        return DeviceDbConfig.getInstance(reload).getCashContainers().stream()
                .filter(cc -> cc.getDevice() != null && cc.getDevice().getDeviceId() == deviceId
                        && cc.getName().toLowerCase().startsWith("recycler") && cc.getValue() > 0)
                .sorted(Comparator.comparingInt((CashContainer cc) -> -cc.getValue()).thenComparingInt(CashContainer::getPriority))
                .collect(Collectors.toList());
    }

    @Override
    protected String stackTarget(int value) {
        return recyclers(false).stream()
                .filter(cc -> cc.getValue() == value && (cc.getCapacity() <= 0 || cc.getCount() < cc.getCapacity()))
                .map(CashContainer::getName)
                .findFirst().orElse(super.stackTarget(value));
    }

    /**
     * Pays out up to value, biggest notes first.
     */
    @Override
    public void requestDispense(int value) {
        run(() -> {
            int remaining = value;
            for (CashContainer cc : recyclers(true)) {
                for (int left = cc.getCount(); left > 0 && remaining >= cc.getValue(); left--) {
                    listener.billRetreived(deviceId, cc.getName(), cc.getValue(), currency);
                    remaining -= cc.getValue();
                    counter(Counter.ItemsDispensed, ++dispensed);
                }
            }
            listener.dispensingByValueDone(deviceId, value, remaining, currency);
        });
    }

    /**
     * Pays the requested notes from those containers of the request that this recycler holds; reports
     * only if there were any.
     */
    @Override
    public void requestDispenseByNum(BillRecyclerDispense dispense) {
        run(() -> {
            Map<String, DispenseCount> done = new LinkedHashMap<>();
            List<CashContainer> own = recyclers(true);
            dispense.getContainers().forEach((name, requested) -> own.stream()
                    .filter(cc -> cc.getName().equalsIgnoreCase(name))
                    .findFirst()
                    .ifPresent(cc -> {
                        int n = Math.max(0, Math.min(requested.getRequested(), cc.getCount()));
                        for (int i = 0; i < n; i++) {
                            listener.billRetreived(deviceId, cc.getName(), cc.getValue(), currency);
                            counter(Counter.ItemsDispensed, ++dispensed);
                        }
                        DispenseCount result = new DispenseCount(requested.getValue(), requested.getRequested());
                        result.setDispensed(n);
                        done.put(name, result);
                    }));
            if (!done.isEmpty()) {
                listener.dispensingByNumberDone(deviceId, done, currency);
            }
        });
    }
}
