/*
 * Checks that DateTime parses plain dates and timestamps in PostgreSQL text form, including
 * fractions of a second, and that its string form parses back to an equal value. It also covers
 * yesterday, adding calendar fields, formatting without seconds and file-name stamps.
 */
package eu.prideno.common.data;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;

import static org.junit.jupiter.api.Assertions.*;

class DateTimeTest {

    /**
     * Reads the local time in the JVM's default zone, so the expected values match DateTime's
     * local interpretation.
     */
    static long millis(LocalDateTime ldt) {
        return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void parsesDatesAndPostgresTimestamps() {
        assertEquals(millis(LocalDateTime.of(2024, 5, 1, 0, 0)), new DateTime("2024-05-01").getTime());
        long base = millis(LocalDateTime.of(2024, 5, 1, 13, 45, 10));
        assertEquals(base, new DateTime("2024-05-01 13:45:10").getTime());
        // The single fractional digit ".1" counts as 100 ms, so it is read as a fraction and not
        // as 1 ms.
        assertEquals(base + 100, new DateTime("2024-05-01 13:45:10.1").getTime());
        // Six fractional digits yield only 391 ms, so the precision below milliseconds is dropped.
        assertEquals(base + 391, new DateTime("2024-05-01 13:45:10.391076").getTime());
        DateTime now = DateTime.now();
        assertEquals(now, new DateTime(now.toString()));
        assertThrows(RuntimeException.class, () -> new DateTime("01.05.2024"));
    }

    @Test
    void yesterdayAddAndStamps() {
        assertEquals(millis(LocalDate.now().minusDays(1).atStartOfDay()), DateTime.yesterday().getTime());
        DateTime t = new DateTime("2024-05-01 23:59:59");
        // Adding 2 seconds to 23:59:59 crosses midnight into 2024-05-02 00:00:01.
        assertEquals(new DateTime("2024-05-02 00:00:01"), t.add(Calendar.SECOND, 2));
        assertTrue(t.add(Calendar.SECOND, 2).after(t));
        // With false, the string form stops at minutes.
        assertEquals("2024-05-01 23:59", t.toString(false));
        assertTrue(DateTime.makeFileName().startsWith(LocalDate.now().toString()));
        assertEquals(19, DateTime.getDateTimeToString(true).length());
    }
}
