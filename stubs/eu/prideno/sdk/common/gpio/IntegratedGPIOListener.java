/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.gpio;

/**
 * Receives input changes of registered triggers; value is 1 for on and 0 for off.
 */
@FunctionalInterface
public interface IntegratedGPIOListener {

    void triggerChanged(Trigger trigger, int value);
}
