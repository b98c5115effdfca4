package eu.prideno.wwwsrv;

/**
 * Date modifiers of Gx values (!date-...).
 * Only what compiling GxProcessor needs is here; the conversions come with the Gx page step.
 */
public enum GxDateConvert {
    ISO, ISONoSeconds, ISOMilliseconds, Time24, Time24NoSeconds, Time24Milliseconds, SmartRelative, SmartAbsolute;

    public String convert(String value) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
