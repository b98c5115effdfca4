/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.gpio;

import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.EmulatedDevice;
import eu.prideno.sdk.common.HardwareStateListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Emulated GPIO board (Device.Implementation = this class, Type = IntegratedGPIO). Inputs are switched
 * through setInput; a change of a registered input is reported with value 1 (on) or 0 (off).
 */
public class EmulatedGPIO extends EmulatedDevice implements IntegratedGPIO {

    private final IntegratedGPIOListener listener;
    private final Map<Integer, Trigger> triggers = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> inputs = new ConcurrentHashMap<>();

    public EmulatedGPIO(IntegratedGPIOListener listener, int deviceId, ConfigProvider config,
            HardwareStateListener stateListener, boolean enabled) {
        super(deviceId, config, stateListener);
        this.listener = listener;
    }

    /**
     * @return the engaged emulated GPIO board with this id (Switches builds it with id 0), or null
     */
    public static EmulatedGPIO get(int deviceId) {
        return find(EmulatedGPIO.class, deviceId);
    }

    @Override
    public void registerSwitchTrigger(String id, int input) {
        triggers.put(input, new Trigger(id, input));
    }

    /**
     * Switches an input on or off.
     */
    public void setInput(int input, boolean on) {
        run(() -> {
            Boolean before = inputs.put(input, on);
            Trigger trigger = triggers.get(input);
            if (engaged && trigger != null && on != Boolean.TRUE.equals(before)) {
                listener.triggerChanged(trigger, on ? 1 : 0);
            }
        });
    }
}
