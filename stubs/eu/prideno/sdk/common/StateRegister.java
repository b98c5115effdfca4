/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common;

/**
 * State registers a driver reports as on/off.
 */
public enum StateRegister {
    Engaged("engaged"),
    Accepting("accepting"),
    Error("error"),
    AcceptorDropboxDettached("dropbox.detached");

    private final String ident;

    StateRegister(String ident) {
        this.ident = ident;
    }

    public String getIdent() {
        return ident;
    }
}
