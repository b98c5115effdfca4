/*
 * Runs a kiosk with emulation off and com.ready unset, and follows it from the not-ready page to
 * the start page. While the kiosk runs, it checks the change-history triggers, the refusal of
 * emulation calls, the pid file, the log folder and its viewer, and the KioskAppRun row. Finally
 * it stops the kiosk with stop.sh and checks that the shutdown was recorded and the pid file
 * removed. The finally block calls kiosk.stop() whether the assertions pass or not.
 */
package dgs.kiosks.sdk.kioskapp;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.wwwsrv.WebTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The kiosk's start and exit, as a process of its own */
class KioskStartTest {

    @Test
    void opensNotReadyThenStartPageRecordsTheRunAndStopsByItsScript() throws Exception {
        KioskProcess kiosk = new KioskProcess("test_kiosk_start", Map.of("com.emulation", "false"));
        try {
            assertEquals("NotReadyPage", kiosk.call("test/page"));
            // Set directly in the database while the kiosk runs; the next reset then shows
            // StartPage.
            kiosk.db.setProperty("com.ready", "true");
            assertEquals("StartPage:2", kiosk.call("test/reset"));
            // The whenStarted hook in TestKiosk stores whether it ran on the event dispatch
            // thread; "1" is expected.
            assertEquals("1", kiosk.state("test.started", "app"));

            // the schemas' SQL files: their triggers keep the change history
            assertEquals("com.ready", kiosk.db.executeQueryString("select NewKey from PropertyChange order by PropertyChangeId desc limit 1"));
            long trx = kiosk.db.insert("Transaction").addValue("CashRequested", 100).executeAndGetId();
            // One TransactionChange row is written for the single inserted transaction.
            assertEquals("1", kiosk.db.executeQueryString("select count(*) from TransactionChange where Transaction = ?=0", "" + trx));

            // emulation is refused while com.emulation is false
            assertEquals(403, kiosk.post("switch/0/1", ""));
            assertEquals(403, kiosk.post("cash", "{\"container\":\"Hopper.1\",\"value\":100,\"change\":1,\"currency\":\"PLN\"}"));
            assertTrue(kiosk.call("status").contains("\"emulationAllowed\": false"), kiosk.call("status"));

            // The kiosk writes its own process id into the pid file.
            String pid = Files.readString(new File(kiosk.dir, "pid").toPath());
            assertEquals(kiosk.process.pid(), Long.parseLong(pid));
            assertTrue(new File(kiosk.dir, "logs").list().length > 0);
            // the log viewer of config/log-scanner.json lists them
            String logs = WebTestSupport.get("http://127.0.0.1:" + kiosk.logViewerPort + "/logs").body();
            assertTrue(logs.contains(".log"), logs);
            Recordset run = kiosk.db.executeQuery("select * from KioskAppRun");
            assertEquals(1, run.getRowCount());
            assertNotNull(run.getValue("lastcheck"));
            // While the kiosk runs, lastcheck is set and shutdown is still empty.
            assertNull(run.getValue("shutdown"));

            // stop.sh is run from the kiosk's folder, and the kiosk process must exit within 30 s.
            new ProcessBuilder("sh", "stop.sh").directory(kiosk.dir).start().waitFor();
            assertTrue(kiosk.process.waitFor(30, TimeUnit.SECONDS));
            run = kiosk.db.executeQuery("select * from KioskAppRun");
            assertNotNull(run.getValue("shutdown"));
            // At shutdown, lastcheck is set to the same value as shutdown.
            assertEquals(run.getValue("shutdown"), run.getValue("lastcheck"));
            assertFalse(new File(kiosk.dir, "pid").exists());
        } finally {
            kiosk.stop();
        }
    }
}
