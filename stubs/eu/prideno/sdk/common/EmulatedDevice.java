/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

import eu.prideno.common.logging.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the emulated drivers. Every input and every callback runs in order on the device's own
 * worker thread, so no call blocks or waits on the Swing event thread. Engaged devices can be looked
 * up by their device id to feed them input.
 */
public abstract class EmulatedDevice implements HardwareDevice {

    private static final List<EmulatedDevice> ENGAGED = new CopyOnWriteArrayList<>();

    protected final int deviceId;
    protected final HardwareStateListener stateListener;
    protected final Currency currency;
    protected volatile boolean engaged;
    protected volatile boolean accepting;
    private final ExecutorService worker;

    protected EmulatedDevice(int deviceId, ConfigProvider config, HardwareStateListener stateListener) {
        this.deviceId = deviceId;
        this.stateListener = stateListener;
        Currency c = Currency.PLN;
        try {
            c = Currency.valueOf(config.get("Currency", "PLN").trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            Log.warning("Unknown currency in device config, using " + c);
        }
        this.currency = c;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, getClass().getSimpleName() + "-" + deviceId);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * @return the engaged emulated device of this kind with this device id, or null
     */
    protected static <T extends EmulatedDevice> T find(Class<T> kind, int deviceId) {
        return ENGAGED.stream().filter(d -> kind.isInstance(d) && d.deviceId == deviceId).map(kind::cast).findFirst().orElse(null);
    }

    @Override
    public void engage() {
        engaged = true;
        ENGAGED.add(0, this);
        run(() -> state(StateRegister.Engaged, true));
    }

    @Override
    public void disengage() {
        engaged = false;
        accepting = false;
        ENGAGED.remove(this);
        run(() -> state(StateRegister.Engaged, false));
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Queues a task on the device's worker thread.
     */
    protected void run(Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception ex) {
                Log.error(getClass().getSimpleName() + " " + deviceId + " failed", ex);
            }
        });
    }

    protected void state(StateRegister register, boolean value) {
        if (stateListener != null) {
            stateListener.stateChanged(getClass(), deviceId, register, value);
        }
    }

    protected void counter(Counter counter, int value) {
        if (stateListener != null) {
            stateListener.counterChanged(getClass(), deviceId, counter, value);
        }
    }
}
