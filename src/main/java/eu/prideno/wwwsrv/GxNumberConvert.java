package eu.prideno.wwwsrv;

/**
 * Number modifiers of Gx values (!size-..., !cash...).
 * Only what compiling GxProcessor needs is here; the conversions come with the Gx page step.
 */
public enum GxNumberConvert {
    SI, IEC, CashNoCurrency, CashNoCurrencyNoFraction, CashDefaultCurrency;

    public String convert(String value) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
