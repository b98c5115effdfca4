/*
 * Static helpers that read cell text as typed values; all numeric getters share one BigDecimal
 * parse and then narrow its result.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Converts cell text to typed values. Empty text gives null for objects and 0 for numbers.
 */
public class RecordValueConverter {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static <E extends Enum<E>> E getEnumFromValue(Class<E> enumClass, String value) {
        // Enum.valueOf needs the exact constant name, case and spaces included, and throws
        // IllegalArgumentException when no constant matches.
        return isNullOrEmpty(value) ? null : Enum.valueOf(enumClass, value);
    }

    public static Money getMoneyFromValue(String value) {
        // Unlike the other getters there is no empty check here: the text goes to Money.parse as
        // it is.
        return Money.parse(value);
    }

    public static Currency getCurrencyFromValue(String value) {
        return isNullOrEmpty(value) ? null : Currency.getInstance(value.trim());
    }

    public static DateTime getDateTimeFromValue(String value) {
        return isNullOrEmpty(value) ? null : new DateTime(value);
    }

    private static BigDecimal getNumber(String value) {
        // The text is trimmed only after the empty check, so " 42 " gives 42 but blank text still
        // reaches the constructor, which throws NumberFormatException.
        return isNullOrEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }

    public static int getIntegerFromValue(String value) {
        // intValue drops the fraction, so "12.7" gives 12; for larger values it keeps only the low
        // 32 bits.
        return getNumber(value).intValue();
    }

    public static long getLongFromValue(String value) {
        return getNumber(value).longValue();
    }

    public static float getFloatFromValue(String value) {
        return getNumber(value).floatValue();
    }

    public static double getDoubleFromValue(String value) {
        return getNumber(value).doubleValue();
    }

    public static boolean getBooleanFromValue(String value) {
        if (value == null)
            return false;
        value = value.trim();
        // "1" must match exactly, while "t", "true" and "yes" match in any case; every other
        // value, including "0" and empty text, gives false.
        return value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
    }
}
