// Stand-in for the JavaPOS receipt printer library (dgs.jposprint): why a print failed.
package dgs.jposprint.services;

public enum JPOSPrintError {
    OFFLINE, FAILURE
}
