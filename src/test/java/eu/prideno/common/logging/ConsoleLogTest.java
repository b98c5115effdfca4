/*
 * Starts a small application in a separate JVM whose working directory is a temporary folder. The
 * folder is seeded with an old day's log file and a dangling latest.log link. The test then checks
 * three things: the daily log goes to a dated file, latest.log links to that file, and the old
 * day's file has been moved into a zip named after its date.
 */
package eu.prideno.common.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class ConsoleLogTest {

    /** Runs in its own JVM with a temporary working directory, as a kiosk application's main does. */
    public static class App {
        /**
         * The sleep outlasts the cleanup delay, so the JVM does not exit before the old log is
         * zipped.
         */
        public static void main(String[] args) throws Exception {
            ConsoleLog.bind(ConsoleLogDestination.LogsSubfolder, ConsoleLogRollup.Daily);
            Log.info("hello from the app");
            Thread.sleep(3000); // the startup cleanup runs 2 seconds after binding
        }
    }

    @Test
    void bindWritesDailyLogLinksLatestAndZipsOldDays(@TempDir Path dir) throws Exception {
        // The logs subfolder is named after the logging package, matching the destination that the
        // App class binds.
        Path logs = Files.createDirectories(dir.resolve("logs/eu.prideno.common.logging"));
        // The file name's date prefix, 2020-01-01, is the day the cleanup is expected to use as
        // the zip name.
        Files.writeString(logs.resolve("2020-01-01_10-00-00-000.log"), "old day\n");
        Files.createSymbolicLink(logs.resolve("latest.log"), Paths.get("gone.log")); // dangling link of an earlier run

        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // A separate process is used so that bind sees the temporary directory as its working
        // directory, and the test's own JVM keeps its console.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), App.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        // The 30-second limit keeps a hung child process from blocking the build, and the exit
        // code of 0 shows that main completed.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());

        Path latest = logs.resolve("latest.log");
        assertTrue(Files.isSymbolicLink(latest));
        String target = Files.readSymbolicLink(latest).toString();
        // The link target is a relative file name starting with a date, so the link is replaced by
        // a new one and not left dangling.
        assertTrue(target.matches("\\d{4}-\\d\\d-\\d\\d_.*\\.log"), target);
        assertTrue(Files.readString(latest).contains("hello from the app"));

        // The old file must be gone and present as an entry in 2020-01-01.zip.
        assertFalse(Files.exists(logs.resolve("2020-01-01_10-00-00-000.log")));
        try (ZipFile zip = new ZipFile(new File(logs.toFile(), "2020-01-01.zip"))) {
            assertNotNull(zip.getEntry("2020-01-01_10-00-00-000.log"));
        }
    }
}
