package eu.prideno.common.sdb.client;

/**
 * Severity of an alert, stored by name in Alert.Severity.
 */
public enum AlertSeverity {
    /**
     * Constants are stored by name, so renaming one stops stored values from parsing back.
     */
    Info,
    Warning,
    Error
}
