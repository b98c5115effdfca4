/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * Counters a driver reports as numbers.
 */
public enum Counter {
    ItemsAccepted("accepted"),
    ItemsDispensed("dispensed");

    private final String ident;

    Counter(String ident) {
        this.ident = ident;
    }

    public String getIdent() {
        return ident;
    }
}
