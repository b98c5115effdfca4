/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.HardwareDevice;

/**
 * A note acceptor. Reports to a BillRecyclerListener given to the driver's constructor.
 */
public interface BillAcceptor extends HardwareDevice {

    void setAccepting(boolean accepting);
}
