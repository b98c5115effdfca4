package eu.prideno.common.logging;

/** Log levels, lowest first: a level below the current one is suppressed. */
public enum LogLevel {
    /**
     * The order is the ranking, so reordering changes which messages are suppressed.
     */
    DEBUG, INFO, WARNING, ERROR, IMPORTANT
}
