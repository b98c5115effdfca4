/*
 * Parses the text as a BigDecimal. It then formats the number either as a byte size with decimal
 * (SI) or binary (IEC) units, or as a money amount through Money, optionally without the fraction
 * or with the default locale's currency symbol.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.data.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

/**
 * Number modifiers of Gx values (!size-..., !cash...). Sizes are byte counts; cash values are
 * minor units (1250 reads 12.50, as the database keeps amounts) or decimal text. Text that is no
 * number stays as it is.
 */
public enum GxNumberConvert {
    SI, IEC, CashNoCurrency, CashNoCurrencyNoFraction, CashDefaultCurrency;

    private static final String[] SI_UNITS = {"B", "kB", "MB", "GB", "TB", "PB"};
    private static final String[] IEC_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB"};

    public String convert(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            // Any parse or conversion failure returns the input text unchanged.
            return convert(new BigDecimal(value.trim()));
        } catch (RuntimeException ex) {
            return value;
        }
    }

    private String convert(BigDecimal number) {
        switch (this) {
            case SI:
                return size(number.doubleValue(), 1000, SI_UNITS);
            case IEC:
                return size(number.doubleValue(), 1024, IEC_UNITS);
            default:
                // An integer (scale 0) goes to the long constructor as minor units. A decimal is
                // rounded half up to two places, so 12.345 becomes 12.35, and is passed to
                // Money.of.
                Money money = number.scale() == 0 ? new Money(number.longValueExact()) : Money.of(number.setScale(2, RoundingMode.HALF_UP));
                String text = money.toString();
                if (this == CashNoCurrencyNoFraction) {
                    // The fraction is dropped by cutting the text at its first '.'.
                    return text.substring(0, text.indexOf('.'));
                }
                if (this == CashDefaultCurrency) {
                    try {
                        // Uses the default locale's currency; a locale with no country makes
                        // getInstance throw IllegalArgumentException, and then the amount is shown
                        // bare.
                        return text + " " + Currency.getInstance(Locale.getDefault()).getSymbol();
                    } catch (IllegalArgumentException ex) {
                        return text;
                    }
                }
                return text;
        }
    }

    private static String size(double bytes, int base, String[] units) {
        int unit = 0;
        // Divides until the value is below the base or the last unit is reached. 1536 with IEC
        // gives 1536/1024 = 1.5, "1.5 KiB"; 999 with SI stays "999 B".
        while (Math.abs(bytes) >= base && unit < units.length - 1) {
            bytes /= base;
            unit++;
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return unit == 0 ? String.format(Locale.ROOT, "%.0f %s", bytes, units[0]) : String.format(Locale.ROOT, "%.1f %s", bytes, units[unit]);
    }
}
