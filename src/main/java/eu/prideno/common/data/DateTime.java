package eu.prideno.common.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time (local time zone) with the text forms used by logs, file names and the database.
 */
public final class DateTime implements Comparable<DateTime>, Serializable {
    // "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" and 1 to 6 fraction digits (PostgreSQL timestamps)
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd")
            .optionalStart().appendLiteral(' ').appendPattern("HH:mm")
            .optionalStart().appendPattern(":ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 6, true)
            .optionalEnd().optionalEnd().optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();

    /**
     * Parsed in the system time zone when the class loads, so its millis depend on that zone.
     */
    public static final DateTime PAST = new DateTime("1900-01-01");

    private final long millis;

    public DateTime(long millis) {
        this.millis = millis;
    }

    /**
     * Surrounding whitespace is ignored, and a missing time means 00:00:00. Text outside the
     * parser's forms throws DateTimeParseException.
     */
    public DateTime(String text) {
        LocalDateTime ldt = LocalDateTime.parse(text.trim(), PARSER);
        this.millis = ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static DateTime now() {
        return new DateTime(System.currentTimeMillis());
    }

    /** Yesterday at 00:00. */
    public static DateTime yesterday() {
        // atStartOfDay takes the first valid time of the day, so a day that starts in a DST gap
        // still works.
        return new DateTime(LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss" (true) or "yyyy-MM-dd HH:mm" (false). */
    public static String getDateTimeToString(boolean seconds) {
        return now().toString(seconds);
    }

    /** The current time as a file-name-safe stamp starting with the date, e.g. "2024-05-01_13-45-10-123". */
    public static String makeFileName() {
        return format("yyyy-MM-dd_HH-mm-ss-SSS", System.currentTimeMillis());
    }

    /** A new DateTime moved by amount units of a java.util.Calendar field. */
    public DateTime add(int calendarField, int amount) {
        // Calendar moves wall-clock fields in the default zone, so adding one day across a DST
        // change keeps the clock time rather than adding 24 hours.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(calendarField, amount);
        return new DateTime(c.getTimeInMillis());
    }

    public boolean after(DateTime other) {
        return millis > other.millis;
    }

    public long getTime() {
        return millis;
    }

    public String toString(boolean seconds) {
        return format(seconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", millis);
    }

    @Override
    public String toString() {
        return format("yyyy-MM-dd HH:mm:ss.SSS", millis);
    }

    /**
     * Creates a new SimpleDateFormat on each call, because its instances are not thread-safe.
     */
    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    @Override
    public int compareTo(DateTime o) {
        return Long.compare(millis, o.millis);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal exactly when the millis match, which keeps it consistent with compareTo and
        // hashCode.
        return obj instanceof DateTime && ((DateTime) obj).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
