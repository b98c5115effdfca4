/*
 * Runs TestKiosk in a separate JVM with the same class path, in a new temporary folder, on a
 * database dropped and refilled with the given properties. The constructor takes these steps in
 * order: it prepares the database, writes the log-scanner config with a free port, waits until the
 * kiosk's fixed ports are free, starts the process and polls test/page until the debug API
 * answers. call, post and state then drive and observe the kiosk, and await polls any value. stop
 * ends the process, closes the database connection and deletes the folder.
 */
package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.debug.RaspuiDebugServer;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import eu.prideno.wwwsrv.WebTestSupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * TestKiosk run as a process of its own (under the test's display) in a fresh folder, on a fresh
 * database holding the given properties; driven through its debug API on 127.0.0.1:49089.
 */
class KioskProcess {

    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;
    static final String DEBUG_API = "http://127.0.0.1:" + RaspuiDebugServer.PORT + "/";

    final File dir;
    final Process process;
    final SdbClientConnection db;
    /**
     * An ephemeral port for the kiosk's log viewer, also read by KioskStartTest.
     */
    final int logViewerPort;

    KioskProcess(String database, Map<String, String> properties) throws Exception {
        // Dropped first, so the connection opened next and the kiosk see only the properties
        // written here.
        TestDatabases.drop(database);
        db = new SdbClientConnection(PG, database);
        properties.forEach(db::setProperty);
        dir = Files.createTempDirectory("kiosk-" + database).toFile();
        // Binding port 0 lets the system pick a free port. The socket is closed right away so the
        // kiosk can bind it, though another process may take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            logViewerPort = socket.getLocalPort();
        }
        new File(dir, "config").mkdir();
        Files.writeString(new File(dir, "config/log-scanner.json").toPath(), "{\"folders\": [\"logs\"], \"localHttpPort\": " + logViewerPort + "}");
        // Waits up to 180000 ms (three minutes) for ports 803 and the debug port.
        waitForFreePorts(System.currentTimeMillis() + 180000);
        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
        // JVM's own class path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Uses the executable of the running JVM, or "java" from the PATH when it is unknown.
        // stderr is merged into out.txt, which is quoted if the start fails.
        process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", classPath,
                "-Djpos.printer.Receipt.dir=receipts", TestKiosk.class.getName(), database)
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        long end = System.currentTimeMillis() + 60000;
        // call answers "none" until the debug API responds with 200. The loop gives up after 60 s,
        // or at once if the process has died.
        while (call("test/page").equals("none")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                // The process is killed and waited for before throwing, so it does not outlive the
                // failed start.
                process.destroyForcibly().waitFor();
                throw new IllegalStateException("The kiosk did not start (are ports 803 and 49089 free?):\n" + Files.readString(new File(dir, "out.txt").toPath()));
            }
            Thread.sleep(200);
        }
    }

    /** The ports are fixed, so a kiosk started by someone else on this machine is waited for */
    private static void waitForFreePorts(long end) throws InterruptedException {
        for (int port : new int[]{803, RaspuiDebugServer.PORT}) {
            while (true) {
                // Binding succeeds only when the port is free, and try-with-resources releases it
                // again immediately.
                try (ServerSocket socket = new ServerSocket(port)) {
                    break;
                } catch (IOException ex) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("Port " + port + " stays in use");
                    }
                    Thread.sleep(1000);
                }
            }
        }
    }

    /** The answer of a debug API call (a JSON string unquoted), or "none" while it does not answer */
    String call(String path) {
        try {
            HttpResponse<String> answer = WebTestSupport.get(DEBUG_API + path);
            // Strips one leading and one trailing quote, so "\"StartPage:2\"" becomes StartPage:2;
            // any other status gives "none".
            return answer.statusCode() == 200 ? answer.body().replaceAll("^\"|\"$", "") : "none";
        } catch (Exception ex) {
            // A refused connection while the kiosk is still starting also gives "none", which
            // keeps the start loop polling.
            return "none";
        }
    }

    /**
     * Only the status code is returned, for example 403 when emulation is refused.
     */
    int post(String path, String json) throws Exception {
        return WebTestSupport.send(HttpRequest.newBuilder(URI.create(DEBUG_API + path))
                .POST(HttpRequest.BodyPublishers.ofString(json))).statusCode();
    }

    String state(String clas, String component) throws Exception {
        Recordset rs = db.select("State", "Class, Component", clas, component);
        // Null when no State row exists for the class and component.
        return rs.eof() ? null : rs.getValue("Value");
    }

    /** Waits up to a minute until the value equals the expected one */
    static void await(Callable<Object> value, Object expected) throws Exception {
        // Polls every 200 ms. On timeout the final assertEquals fails and shows the last value
        // seen.
        long end = System.currentTimeMillis() + 60000;
        Object last = value.call();
        while (!Objects.equals(last, expected) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            last = value.call();
        }
        assertEquals(expected, last);
    }

    void stop() throws Exception {
        // First asks the process to end, and forces it only after 30 s.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        db.close();
        // Reverse order deletes files before the folders that hold them, since File.delete fails
        // on a non-empty folder.
        try (var files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
