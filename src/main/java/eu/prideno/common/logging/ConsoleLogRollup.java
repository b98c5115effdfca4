package eu.prideno.common.logging;

/** When ConsoleLog starts a new file: only per run, or also at every midnight. */
public enum ConsoleLogRollup {
    /**
     * With None, a single file covers the whole run, however long it lasts.
     */
    None, Daily
}
