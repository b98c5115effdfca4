/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * A cash or I/O device driver. engage() opens the device and starts reporting; it must return
 * quickly, because it is called on the Swing event thread.
 */
public interface HardwareDevice {

    void engage();

    void disengage();
}
