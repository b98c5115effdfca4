package dgs.kiosks.sdk.paystation.data;

/**
 * TerminalClientTransaction product parameter type, supported: text (default), iban, money.
 *
 */
public enum ProductParameterType {
    /**
     * The constructor of ProductParameter maps "M" and "I" codes onto these.
     */
    Text, Iban, Money
}
