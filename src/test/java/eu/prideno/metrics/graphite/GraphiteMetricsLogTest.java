/*
 * Tests the metrics log's offline cache. While nothing listens on the target port, finished
 * minutes produce offline heartbeat lines that are written to a .mcache file in the Metrics
 * folder. Once a listener binds that port, the next pass sends the cached lines, then an online
 * heartbeat, and deletes the file. The private process method is called through reflection so each
 * pass runs exactly when the test wants. The static fields lastSlotOffline and cachedContent are
 * set directly to choose what is pending.
 */
package eu.prideno.metrics.graphite;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphiteMetricsLogTest {

    private static final File METRICS_DIR = new File("Metrics");

    /**
     * Runs before and after each test, so neither a cache file nor the plain file the second test
     * puts at that path carries over.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() {
        File[] files = METRICS_DIR.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        METRICS_DIR.delete();
    }

    private static File[] cacheFiles() {
        // listFiles gives null when the folder is missing or is a plain file, and that is mapped
        // here to an empty array.
        File[] files = METRICS_DIR.listFiles((dir, name) -> name.endsWith(".mcache"));
        return files == null ? new File[0] : files;
    }

    @Test
    void cachesWhileCarbonIsDownAndSendsOnceItIsBack() throws Exception {
        int port;
        // A free loopback port is picked and released; it stays unbound until the test binds it
        // itself as the carbon listener.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        GraphiteMetricsLog.setConnection(new GraphiteMetricsConnection("127.0.0.1", port));
        GraphiteMetricsLog.start("kiosk.test", "svc");
        Method process = GraphiteMetricsLog.class.getDeclaredMethod("process");
        process.setAccessible(true);

        // two finished minutes give two offline heartbeat lines; carbon is down, so they go to disk
        long slot = GraphiteMetricsLog.carbonSlotNow();
        // Moving the last offline slot two minutes back yields two pending lines, e.g. slot 1200
        // gives lines stamped 1080 and 1140.
        GraphiteMetricsLog.lastSlotOffline = slot - 120;
        process.invoke(null);
        File[] cached = cacheFiles();
        assertEquals(1, cached.length);
        List<String> lines = Files.readAllLines(cached[0].toPath());
        assertEquals(List.of("kiosk.test.svc.heartbeat.offline 60 " + (slot - 120),
                "kiosk.test.svc.heartbeat.offline 60 " + (slot - 60)), lines);
        // carbon is still down on the next pass: the cached file stays
        process.invoke(null);
        assertTrue(cached[0].exists());

        try (ServerSocket carbon = new ServerSocket()) {
            // setReuseAddress lets the port be bound again right after the probe released it.
            carbon.setReuseAddress(true);
            carbon.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // process runs before accept, so its connect has to complete against the listen
            // backlog for accept to return it.
            process.invoke(null);
            try (Socket client = carbon.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                assertEquals(lines.get(0), in.readLine());
                assertEquals(lines.get(1), in.readLine());
                // The cached lines come first, then the current online heartbeat, whose slot the
                // test does not pin.
                assertTrue(in.readLine().matches("kiosk\\.test\\.svc\\.heartbeat\\.online 60 \\d+"));
            }
        }
        assertEquals(0, cacheFiles().length);
    }

    @Test
    void goesOnWhenTheCacheFolderCannotBeListed() throws Exception {
        // A plain file named Metrics makes listing the cache folder fail, while cachedContent says
        // there is something to resend.
        Files.writeString(METRICS_DIR.toPath(), "not a folder");
        GraphiteMetricsLog.cachedContent = true;
        // With the last offline slot at the current slot, no earlier minute is added, so the pass
        // only deals with the cache.
        GraphiteMetricsLog.lastSlotOffline = GraphiteMetricsLog.carbonSlotNow();
        Method process = GraphiteMetricsLog.class.getDeclaredMethod("process");
        process.setAccessible(true);
        assertDoesNotThrow(() -> process.invoke(null));
    }
}
