/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.HardwareDevice;

/**
 * A coin acceptor with hoppers or tubes that pays change. Reports to a ChangeGiverListener.
 */
public interface ChangeGiver extends HardwareDevice {

    void setAccepting(boolean accepting);

    /**
     * Pays out up to value; ends with payoutComplete(index, null, 0, 0, value, valueRemaining).
     */
    void requestDispense(int value);

    /**
     * Pays count coins from the named container; ends with
     * payoutComplete(index, containerName, count, countRemaining, 0, 0).
     */
    void requestDispenseByNum(String containerName, int count);
}
