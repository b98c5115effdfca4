/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.gpio;

import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.HardwareStateListener;

/**
 * A GPIO board that is not there: accepts registrations and never reports.
 */
public class NullGPIO implements IntegratedGPIO {

    public NullGPIO(IntegratedGPIOListener listener, int deviceId, ConfigProvider config, HardwareStateListener stateListener, boolean enabled) {
    }

    @Override
    public void registerSwitchTrigger(String id, int input) {
    }

    @Override
    public void engage() {
    }

    @Override
    public void disengage() {
    }
}
