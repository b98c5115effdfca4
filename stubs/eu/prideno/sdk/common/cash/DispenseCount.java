/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

/**
 * Requested and dispensed pieces of one denomination.
 */
public class DispenseCount {

    private final int value;
    private final int requested;
    private int dispensed;

    public DispenseCount(int value, int requested) {
        this.value = value;
        this.requested = requested;
    }

    public int getValue() {
        return value;
    }

    public int getRequested() {
        return requested;
    }

    public int getDispensed() {
        return dispensed;
    }

    public void setDispensed(int dispensed) {
        this.dispensed = dispensed;
    }

    @Override
    public String toString() {
        return dispensed + "/" + requested + " x " + value;
    }
}
