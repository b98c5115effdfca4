/*
 * Starts one TestKiosk process for all tests through KioskProcess, with the kiosk ready, emulation
 * allowed and a receipt printer configured. Each test drives the kiosk through its debug API and
 * checks the result as the answered page, a State row, an HTTP body or a Report row. The tests
 * share this single process. The tests that change the shown page call test/reset at the end so
 * that the next test finds the start page. The process and its folder are removed once all tests
 * have run.
 */
package dgs.kiosks.sdk.kioskapp;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.version.Version;
import eu.prideno.wwwsrv.WebTestSupport;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dgs.kiosks.sdk.kioskapp.KioskProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of a started kiosk (TestKiosk: ready, emulation allowed, a JavaPOS receipt printer) */
class KioskApplicationTest {

    /**
     * Shared by all tests: created in start and stopped in stop.
     */
    static KioskProcess kiosk;

    @BeforeAll
    static void start() throws Exception {
        // These properties are written into the fresh database before the kiosk process starts.
        kiosk = new KioskProcess("test_kiosk_app", Map.of("com.ready", "true", "com.emulation", "true", "com.printer.receipt", "jpos:Receipt"));
    }

    @AfterAll
    static void stop() throws Exception {
        kiosk.stop();
    }

    @Test
    void messagesSignInAndResetToTheStartPage() throws Exception {
        assertEquals("MessagePage:Header/Text", kiosk.call("test/message"));
        assertEquals("MessagePage:Failure/Try later", kiosk.call("test/error"));
        assertEquals("ServiceSignInPage", kiosk.call("test/signin"));
        // The reset count is shared with other tests, so the current value is read first. For
        // example, StartPage:4 means StartPage:5 is expected after one more reset.
        int resets = Integer.parseInt(kiosk.call("test/reset").replace("StartPage:", ""));
        assertEquals("StartPage:" + (resets + 1), kiosk.call("test/reset"));
    }

    @Test
    void moduleServiceRunsAndItsSectionOpensFromTheServiceStartPage() throws Exception {
        // TestService writes this state after its 100 ms initial delay, so it is polled for up to
        // a minute.
        await(() -> kiosk.state("test.module", "service"), "ran");
        assertEquals("SectionPage", kiosk.call("test/section"));
        kiosk.call("test/reset");
    }

    @Test
    void debugApiStatusBusyAndEmulation() throws Exception {
        // The status body is passed as the failure message.
        assertTrue(kiosk.call("status").contains("\"emulationAllowed\": true"), kiosk.call("status"));
        kiosk.call("test/reset");
        // StartPage reports not busy. After sign-in the ServiceSignInPage is shown, and the kiosk
        // reports busy.
        assertEquals("false", kiosk.call("busy"));
        kiosk.call("test/signin");
        assertEquals("true", kiosk.call("busy"));
        kiosk.call("test/reset");

        // Setting the BillAcceptor's Error register through the debug API shows up as
        // dev.bill.error = 1.
        assertEquals(200, kiosk.post("device", "{\"device\":\"BillAcceptor\",\"register\":\"Error\",\"value\":true}"));
        assertEquals("1", kiosk.state("dev.bill.error", "bill"));
        // Turns GPIO input 2 on, which is stored as switch "C".
        assertEquals(200, kiosk.post("switch/2/1", ""));
        assertEquals("1", kiosk.state("gpio.switch", "C"));
        assertEquals(200, kiosk.post("cash/done", ""));
    }

    @Test
    void internalWwwServerServesKioskPagesAndTheExtension() throws Exception {
        // Port 803 is the kiosk's internal www server, with ShopExtension registered in
        // TestKiosk.main.
        assertEquals("hello from extension", WebTestSupport.get("http://127.0.0.1:803/action/ext/hello").body());
        assertEquals("run=" + Version.PRODUCT, WebTestSupport.get("http://127.0.0.1:803/kiosk.gx").body().trim());
    }

    @Test
    void hardwareMonitorWritesItsStates() throws Exception {
        // Each monitored part is polled separately, since the monitor writes them over time.
        for (String part : new String[]{"disk", "db", "ram", "cpu", "os"}) {
            await(() -> kiosk.state("monitoring.operational", part), "1");
        }
        assertTrue(Long.parseLong(kiosk.state("db.currentSize", "postgres")) > 0);
    }

    @Test
    void printersAreMonitoredAndPrintedReportsKept() throws Exception {
        // The name comes from the com.printer.receipt property value jpos:Receipt.
        assertEquals("Receipt", kiosk.state("printer.name", "receipt"));
        await(() -> kiosk.state("printer.operational", "receipt"), "1");
        assertEquals("printed", kiosk.call("test/print"));
        Recordset report = kiosk.db.executeQuery("select * from Report where Type = ?=0", "DemoReport");
        assertEquals("Receipt|ok|ok", report.getValue("printer") + "|" + report.getValue("printresult") + "|" + report.getValue("saveresult"));
        // Canonical paths are compared so that different forms of the same path, such as symbolic
        // links, do not fail the check.
        File png = new File(report.getValue("path"));
        assertEquals(new File(kiosk.dir, "Report").getCanonicalPath(), png.getParentFile().getCanonicalPath());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
    }
}
