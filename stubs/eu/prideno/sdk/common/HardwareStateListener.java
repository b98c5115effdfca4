/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * Receives the state registers and counters a driver reports.
 */
public interface HardwareStateListener {

    void counterChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, Counter counter, int value);

    void stateChanged(Class<? extends HardwareDevice> deviceHandlerClass, int deviceId, StateRegister register, boolean value);
}
