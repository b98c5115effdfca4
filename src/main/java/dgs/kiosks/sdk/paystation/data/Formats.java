/*
 * Formats amounts held in hundredths as text with a space for grouping and a dot for decimals, and
 * places the currency symbol before or after the number. The two patterns are built once in the
 * static block and shared by every caller. The currency symbol is read from the database property
 * and passed through the language lookup each time an amount is formatted.
 */
package dgs.kiosks.sdk.paystation.data;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.common.data.Money;
import eu.prideno.common.logging.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Formats {

    private static DecimalFormat formatDefault;
    private static DecimalFormat formatFine;

    static {
        // Fixed symbols keep the output the same whatever the machine locale would give, e.g. "1
        // 234.56".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        formatDefault = new DecimalFormat("#,##0.00", symbols);
        // In DecimalFormat the grouping size comes from the digits after the last comma, so this
        // pattern groups five digits at a time and keeps four decimals.
        formatFine = new DecimalFormat("#,####0.0000", symbols);
    }

    public static DecimalFormat getDecimalFormat() {
        return formatDefault;
    }

    public static DecimalFormat getDecimalFineFormat() {
        return formatFine;
    }

    /**
     * Last read currency symbol; "$" is used when the symbol is not set.
     */
    private static String currencySymbol = null;

    /**
     * Reads the property on every call; a read error or an empty value falls back to "$". The
     * translation key "currency:" plus the symbol turns it into the display text, and the raw
     * symbol is used when no translation exists.
     */
    public static String getCurrencySymbol() {
        String propertyStr = null;
        try {
            propertyStr = RaspuiApplication.getDb().getPropertyStr("com.currency.symbol");
        } catch (Exception ex) {
            Log.warning("Error while reading the default currency symbol", ex);
        }
        if ((propertyStr == null) || propertyStr.isEmpty()) {
            propertyStr = "$";
        }
        currencySymbol = Language.get("currency:" + propertyStr, propertyStr);
        return currencySymbol;
    }

    public static String formatCurrency(long value) {
        String cs = getCurrencySymbol();
        String cash = formatFinancial(value);
        // Only "$" and "£" go in front with no space, e.g. 123456 gives "$1 234.56"; any other
        // symbol follows after a space, as in "1 234.56 " plus the symbol.
        if ("$".equals(cs) || "£".equals(cs)) {
            return cs + cash;
        } else {
            return cash + " " + cs;
        }
    }

    public static String formatFinancial(long value) {
        // The value is in hundredths, so 123456 prints as "1 234.56" and -5 as "-0.05".
        return getDecimalFormat().format(value / 100.0);
    }

    public static String formatCurrency(Money value) {
        return formatCurrency(value.toLong2());
    }

    public static String formatFinancial(Money value) {
        return formatFinancial(value.toLong2());
    }
}
