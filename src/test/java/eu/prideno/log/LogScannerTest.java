/*
 * Runs the log scanner end to end. It builds a log folder with one zipped log and one live log,
 * and writes a config file that points the scanner at that folder and at a free local port. It
 * then starts the scanner and reads its HTTP pages. The index must link both logs under
 * /logs/file/ with an id, the zipped log must come back whole with HTML-escaped lines, and the
 * live log's page must show a line appended after the request was made. The config file is deleted
 * as soon as start returns, so the test relies on start having read it.
 */
package eu.prideno.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogScannerTest {

    /**
     * One client, fixed to HTTP/1.1, is shared by the plain GETs and the streamed tail request.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Test
    void listsZippedAndLiveLogsAndShowsThem(@TempDir Path dir) throws Exception {
        File logs = dir.resolve("logs/eu.example.app").toFile();
        logs.mkdirs();
        // The zip holds a single entry of 200 lines, each with a literal <b>, so the page must
        // escape markup; the last-line check below catches a page that stops part way.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(logs, "2024-01-02.zip")))) {
            zip.putNextEntry(new ZipEntry("2024-01-02_08-00-00.log"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 200; i++) {
                sb.append("zipped line ").append(i).append(" <b>\n");
            }
            zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The live log is a plain .log file next to the zip; the test appends to it later while
        // its page is still being read.
        Path live = new File(logs, "2024-01-03_09-00-00.log").toPath();
        Files.write(live, "live line one\n".getBytes(StandardCharsets.UTF_8));

        int port;
        // Binding port 0 and closing the socket gives a port that was free a moment ago, which the
        // scanner is told to listen on.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The config path is relative to the working directory; madeDir records whether the test
        // created the folder, so only a folder the test created is removed.
        File configDir = new File("config");
        boolean madeDir = configDir.mkdirs();
        File config = new File(configDir, "log-scanner.json");
        // Backslashes are doubled so a Windows path stays a valid JSON string, e.g. C:\tmp\logs is
        // written as C:\\tmp\\logs.
        Files.write(config.toPath(), ("{\"folders\": [\"" + dir.resolve("logs").toString().replace("\\", "\\\\")
                + "\"], \"localHttpPort\": " + port + "}").getBytes(StandardCharsets.UTF_8));
        try {
            LogScanner.start();
        } finally {
            config.delete();
            if (madeDir) {
                configDir.delete();
            }
        }
        String base = "http://127.0.0.1:" + port;

        String index = get(base + "/logs/").body();
        // Each link label starts with Zipped or File and ends with the log's name; group 1
        // captures the word-character id used to fetch that log.
        Matcher zipped = Pattern.compile("href=\"/logs/file/(\\w+)\">Zipped [^<]*2024-01-02_08-00-00.log<").matcher(index);
        Matcher file = Pattern.compile("href=\"/logs/file/(\\w+)\">File [^<]*2024-01-03_09-00-00.log<").matcher(index);
        // Both finds must succeed, and the whole index is shown as the failure message.
        assertTrue(zipped.find() && file.find(), index);

        HttpResponse<String> zippedLog = get(base + "/logs/file/" + zipped.group(1));
        assertEquals(200, zippedLog.statusCode());
        assertTrue(zippedLog.body().contains("<p>zipped line 0 &lt;b&gt;</p>"));
        // endsWith proves the last of the 200 lines arrives and that nothing follows it.
        assertTrue(zippedLog.body().endsWith("<p>zipped line 199 &lt;b&gt;</p>"), "the zipped log is cut short");

        // The body is taken as a stream because this page is read while the file is still growing.
        HttpResponse<InputStream> tail = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/logs/file/" + file.group(1))).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = tail.body()) {
            assertTrue(readUntil(body, "<p>live line one</p>"));
            // The second line is appended only after the first has been seen, so reading it proves
            // the page follows the file as it grows.
            Files.write(live, "live line two\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            assertTrue(readUntil(body, "<p>live line two</p>"));
        }
        // An id that matches no listed log gives 404.
        assertEquals(404, get(base + "/logs/file/0123").statusCode());
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Reads 4096-byte chunks until the text appears or the stream ends, and blocks while the
     * stream is open but quiet; each chunk is decoded on its own, which the ASCII text checked
     * here does not disturb.
     */
    private static boolean readUntil(InputStream is, String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] buffer = new byte[4096];
        int n;
        while (!sb.toString().contains(text) && (n = is.read(buffer)) > 0) {
            sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return sb.toString().contains(text);
    }
}
