package dgs.kiosks.sdk.paystation;

/**
 * Result of checking whether one payment method can be offered.
 */
public enum PaymentMethodCheckResult {
    /**
     * Declaration order fixes ordinal() and compareTo, so add new results at the end.
     */
    UNRESPONSIVE,
    AVAILABLE,
    UNAVAILABLE,
    DISABLED
}
