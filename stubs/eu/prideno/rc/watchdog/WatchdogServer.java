// Stands in for the local watchdog program's HTTP API on 127.0.0.1:14628, which locks the kiosk screen
// with a message (POST /lock, body a JSON string) and unlocks it (/unlock); both answer the JSON string
// "ok". main starts it (see README).
package eu.prideno.rc.watchdog;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WatchdogServer implements AutoCloseable {
    public static final int PORT = 14628;
    private final HttpServer server;
    private volatile String lockMessage;

    public WatchdogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/lock", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lockMessage = body.isBlank() ? "" : new Gson().fromJson(body, String.class);
            Log.info("Watchdog: screen locked: " + lockMessage);
            answerOk(exchange);
        });
        server.createContext("/unlock", exchange -> {
            lockMessage = null;
            Log.info("Watchdog: screen unlocked");
            answerOk(exchange);
        });
        server.start();
    }

    private static void answerOk(HttpExchange exchange) throws IOException {
        byte[] ok = "\"ok\"".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, ok.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(ok);
        }
    }

    /**
     * The message shown on the locked screen; null while unlocked.
     */
    public String getLockMessage() {
        return lockMessage;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new WatchdogServer();
        Log.info("Watchdog listening on 127.0.0.1:" + PORT);
    }
}
