/*
 * Redirects System.out to capture what Log prints. The tests check level filtering, the context
 * prefix and colour codes, the handling of percent signs with and without arguments, and the step
 * and total lines of DebugLogTimer.
 */
package eu.prideno.common.logging;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {

    /**
     * Swaps System.out for an auto-flushing buffer and restores the original in finally, even if
     * the runnable throws.
     */
    static String capture(Runnable r) {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(original);
        }
        return bytes.toString();
    }

    @Test
    void levelsContextAndPercentMessages() {
        String out = capture(() -> {
            try {
                // At WARNING, the debug and info lines that follow are dropped.
                Log.setLogLevel(LogLevel.WARNING);
                Log.debug("debug line");
                Log.info("info line");
                Log.warning("warning line");
                Log.setLogLevel(LogLevel.DEBUG);
                Log.setContextString("tid-7");
                // Without arguments, "%20" and "100%" are printed literally and not taken as
                // format directives.
                Log.info("GET /a%20b 100% done");
                // A null message prints as the text "null".
                Log.info(null);
                // With arguments, the message is formatted, so "%d" becomes 3.
                Log.info("%d items", 3);
            } finally {
                // Log's level and context are static, so the context is cleared to keep it out of
                // other tests' output.
                Log.setContextString(null);
            }
        });
        assertFalse(out.contains("debug line"));
        assertFalse(out.contains("info line"));
        assertTrue(out.contains("WARNING" + Log.RESET + " " + Log.MAROON + "warning line"));
        assertTrue(out.contains("[tid-7] INFO" + Log.RESET + " GET /a%20b 100% done"));
        assertTrue(out.contains("[tid-7] INFO" + Log.RESET + " null"));
        assertTrue(out.contains("INFO" + Log.RESET + " 3 items"));
    }

    @Test
    void debugLogTimerPrintsStepDurations() {
        String out = capture(() -> {
            DebugLogTimer timer = new DebugLogTimer("load");
            timer.step("read");
            timer.stopAsInfo();
        });
        // The pattern expects a header naming the timer, then tab-indented lines for the step and
        // the total, each with a count in millis.
        assertTrue(out.matches("(?s).*Timer output \"load\"\n\tstep \"read\" was \\d+ millis\r\n\tTOTAL \\d+ millis.*"), out);
    }
}
