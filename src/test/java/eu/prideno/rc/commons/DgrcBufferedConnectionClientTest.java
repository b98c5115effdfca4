/*
 * Runs a device-side connection pool against a real buffered connection server on a local TLS
 * port. The client keeps a set number of idle connections open, and the server files them under
 * the client's identity string. The server hands one out on acquire, the client's runner handles
 * the job on it, and the client then opens a replacement. A counting listener records the client's
 * events and a status file records each connection's state by name. The helpers read the server's
 * per-identity buffer under the server's lock.
 */
package eu.prideno.rc.commons;

import eu.prideno.common.files.StringList;
import eu.prideno.common.files.StringListFile;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.rc.commons.config.DgrcConfig;
import eu.prideno.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DgrcBufferedConnectionClientTest {
    static SSLContext tls;
    /**
     * Restored after all tests so later test classes get the JVM's own default context back.
     */
    static SSLContext previousDefault;

    /** A key store made for the test; the client trusts it through the JVM's default TLS context. */
    @BeforeAll
    static void makeKeyStore(@TempDir Path dir) throws Exception {
        File file = dir.resolve("dgrc.p12").toFile();
        // Uses keytool from the running JDK to make a fresh self-signed RSA key pair valid for two
        // days; inheritIO shows its output, and a non-zero exit fails the setup.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "dgrc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret123").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(file, "secret123".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret123".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is both key material and trust anchor, so a peer that shows this
        // certificate is accepted.
        trust.init(keyStore);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(tls);
    }

    @AfterAll
    static void restoreDefault() {
        SSLContext.setDefault(previousDefault);
    }

    static DgrcBufferedConnectionServer server(int maxConnectionsForDevice) throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort; one-second refresh
        // intervals make refreshes happen well within the wait window.
        DgrcConfig config = GsonUtils.newGson(false).fromJson("{port:0,minRefreshIntervalSeconds:1,maxRefreshIntervalSeconds:1,"
                + "maxConnectionsForDevice:" + maxConnectionsForDevice + "}", DgrcConfig.class);
        return new DgrcBufferedConnectionServer(config, tls, "device-key");
    }

    static DeviceConnectionBuffer buffer(DgrcBufferedConnectionServer server, String identity) {
        // buffers is read under the server's monitor; an identity with no buffer yet gets a fresh
        // empty one, so its counts read as zero.
        synchronized (server) {
            return server.buffers.getOrDefault(identity, new DeviceConnectionBuffer());
        }
    }

    static int idle(DgrcBufferedConnectionServer server, String identity) {
        // Locking the same monitor again inside buffer is reentrant, so it does not block.
        synchronized (server) {
            return buffer(server, identity).list.size();
        }
    }

    /** A stopped pool's threads may still write their status file, so it is no @TempDir */
    static File statusFile() throws IOException {
        // deleteOnExit removes the file only when the JVM ends, after any late write.
        File file = File.createTempFile("dgrc-status", ".txt");
        file.deleteOnExit();
        return file;
    }

    /**
     * Polls up to 200 times, 100 ms apart (about 20 seconds), then asserts once more so a timeout
     * fails with the condition false.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            ThreadUtils.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the status file back as name/value entries; the tests expect an empty string for a
     * name that is no longer listed.
     */
    static String saved(File file, String name) throws Exception {
        StringList list = new StringList();
        list.loadFromFile(file);
        return list.getValue(name);
    }

    @Test
    void keepsIdleConnectionsAnswersRefreshesAndRunsAnAcquiredOne() throws Exception {
        // identityString is static, so each test sets its own value, and the server keeps the two
        // tests' buffers apart.
        DgrcBufferedConnectionClient.identityString = "device-pool";
        File statusFile = statusFile();
        CountingListener listener = new CountingListener();
        try (DgrcBufferedConnectionServer server = server(32)) {
            // A pool of 2; the runner echoes the string it reads along with its connection's name,
            // which tells which pooled connection took the job.
            DgrcBufferedConnectionClient client = new DgrcBufferedConnectionClient("127.0.0.1", server.getPort(), "device-key", "*",
                    2, listener, new StringListFile(statusFile), (io, name) -> io.writeString("ran " + io.readString() + " on " + name));
            client.start();
            try {
                // Waits for both idle connections and at least two refreshes for the identity, so
                // the ready events and timer have been reported.
                waitFor(() -> idle(server, "device-pool") == 2 && buffer(server, "device-pool").refreshesForAvg >= 2);
                assertEquals(2, client.getCount());
                assertEquals("Ready", saved(statusFile, "Connection-1"));
                assertEquals("Ready", saved(statusFile, "Connection-2"));
                assertTrue(listener.firstTimer > 0, "connect time includes the TLS handshake");
                assertEquals(2, listener.get("ready"));

                String reply;
                // Closing the acquired connection after the reply ends it on the client side; the
                // checks below show Connection-3 opened in its place.
                try (DgrcBufferedConnection acquired = server.acquire("device-pool")) {
                    acquired.getIo().writeString("job");
                    reply = acquired.getIo().readString();
                }
                assertTrue(reply.startsWith("ran job on Connection-"), reply);
                String name = reply.substring("ran job on ".length());
                // The pool is back at two idle with one disconnect and a third ready, and the
                // replacement is named Connection-3, so names keep counting up and are not reused.
                waitFor(() -> idle(server, "device-pool") == 2 && listener.get("disconnected") == 1);
                assertEquals(2, client.getCount());
                assertEquals("", saved(statusFile, name), "an ended connection leaves the status file");
                assertEquals("Ready", saved(statusFile, "Connection-3"));
                assertEquals(1, listener.get("acquired"));
                assertEquals(1, listener.get("unacquired"));
                assertEquals(3, listener.get("ready"));
                assertTrue(listener.get("bytes") > 0);
                // acquiredSoFar counts every hand-out, while acquiredNow counts only those not yet
                // closed.
                assertEquals(1, buffer(server, "device-pool").acquiredSoFar);
                assertEquals(0, buffer(server, "device-pool").acquiredNow);
            } finally {
                client.stop();
            }
        }
    }

    @Test
    void rejectedDeviceBacksOffAndStopThenStartRunsThePoolAgain() throws Exception {
        DgrcBufferedConnectionClient.identityString = "device-limited";
        CountingListener listener = new CountingListener();
        try (DgrcBufferedConnectionServer server = server(1)) {
            DgrcBufferedConnectionClient client = new DgrcBufferedConnectionClient("127.0.0.1", server.getPort(), "device-key", "*",
                    2, listener, new StringListFile(statusFile()), (io, name) -> { });
            client.start();
            try {
                // With a server limit of one, both connections connect but only one becomes ready.
                waitFor(() -> listener.get("connected") == 2 && listener.get("ready") == 1);
                // After three seconds the connected count is still 2, so the rejected slot waits
                // instead of reconnecting at once; getCount still reports the configured 2.
                ThreadUtils.sleep(3000);
                assertEquals(2, listener.get("connected"), "no new attempt while the rejection backs off");
                assertEquals(2, client.getCount());

                // Stop then start on the same client. Acquiring and closing the only idle
                // connection frees the device's single slot, and the restarted pool must fill it,
                // which makes a second ready.
                client.stop();
                client.start();
                server.acquire("device-limited").close();
                waitFor(() -> idle(server, "device-limited") == 1 && listener.get("ready") == 2);
            } finally {
                client.stop();
            }
        }
    }

    /**
     * Tallies each event by name in a concurrent map because the pool's threads call it; bytes
     * adds both directions together.
     */
    static class CountingListener implements DgrcConnectionListener {
        final ConcurrentHashMap<String, Long> counts = new ConcurrentHashMap<>();
        /**
         * Stays -1 until the first timer call, and only that first value is kept.
         */
        volatile int firstTimer = -1;

        void count(String event, long by) {
            counts.merge(event, by, Long::sum);
        }

        long get(String event) {
            return counts.getOrDefault(event, 0L);
        }

        public void errored() { count("errored", 1); }
        public void connected() { count("connected", 1); }
        public void disconnected() { count("disconnected", 1); }
        public void acquired() { count("acquired", 1); }
        public void unacquired() { count("unacquired", 1); }
        public void ready() { count("ready", 1); }
        public void unready() { count("unready", 1); }

        public void timer(int ms) {
            if (firstTimer < 0)
                firstTimer = ms;
        }

        public void bytes(long down, long up) { count("bytes", down + up); }
    }
}
