/*
 * Formats a date value for display. convert first turns the text into epoch milliseconds. It then
 * either prints a fixed pattern or, for the two smart constants, picks a wording that depends on
 * the current time.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.data.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date modifiers of Gx values (!date-...). The value is read as DateTime text ("yyyy-MM-dd
 * HH:mm:ss.SSS", database timestamps) or as epoch milliseconds; any other text stays as it is.
 */
public enum GxDateConvert {
    ISO("yyyy-MM-dd HH:mm:ss"),
    ISONoSeconds("yyyy-MM-dd HH:mm"),
    ISOMilliseconds("yyyy-MM-dd HH:mm:ss.SSS"),
    Time24("HH:mm:ss"),
    Time24NoSeconds("HH:mm"),
    Time24Milliseconds("HH:mm:ss.SSS"),
    SmartRelative(null),
    SmartAbsolute(null);

    private final String pattern;

    GxDateConvert(String pattern) {
        this.pattern = pattern;
    }

    public String convert(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        long millis;
        try {
            // Nine or more digits alone are read as epoch milliseconds, and anything else goes to
            // DateTime. Any parse failure returns the input unchanged.
            millis = value.trim().matches("\\d{9,}") ? Long.parseLong(value.trim()) : new DateTime(value).getTime();
        } catch (RuntimeException ex) {
            return value;
        }
        if (this == SmartRelative) {
            // 90000 ms in the past gives 90 s, which falls in the minute range: "1 min ago".
            return relative(System.currentTimeMillis() - millis);
        }
        String p = pattern;
        if (this == SmartAbsolute) {
            String day = format("yyyy-MM-dd", millis);
            // For SmartAbsolute, today shows only the time, other days of this year show month,
            // day and time, and older dates show only the date.
            p = day.equals(format("yyyy-MM-dd", System.currentTimeMillis())) ? "HH:mm"
                    : day.startsWith(format("yyyy", System.currentTimeMillis())) ? "MM-dd HH:mm" : "yyyy-MM-dd";
        }
        return format(p, millis);
    }

    private static String relative(long ago) {
        long s = Math.abs(ago) / 1000;
        // Units truncate: 7199 s gives "1 h". A negative difference, meaning a future date, is
        // worded "in ...".
        String amount = s < 60 ? s + " s" : s < 3600 ? s / 60 + " min" : s < 86400 ? s / 3600 + " h" : s / 86400 + " d";
        return ago >= 0 ? amount + " ago" : "in " + amount;
    }

    private static String format(String pattern, long millis) {
        // A fresh SimpleDateFormat per call, in the default time zone, so no formatter instance is
        // shared between threads.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
