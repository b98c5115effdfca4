/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.gpio;

import eu.prideno.sdk.common.HardwareDevice;

/**
 * A board of digital inputs. Drivers have the constructor
 * (IntegratedGPIOListener, int deviceId, ConfigProvider, HardwareStateListener, boolean).
 */
public interface IntegratedGPIO extends HardwareDevice {

    /**
     * Reports changes of the given input as a Trigger with this id.
     */
    void registerSwitchTrigger(String id, int input);
}
