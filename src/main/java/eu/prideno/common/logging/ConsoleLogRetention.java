package eu.prideno.common.logging;

/** What happens to old log files: kept as they are, or zipped per day. */
public enum ConsoleLogRetention {
    None, Daily
}
