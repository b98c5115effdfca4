/*
 * Checks the media service against a local HTTP server that serves a playlist as JSON at /playlist
 * and the same PNG bytes for every /files/ request, counting those file requests. First the
 * service is registered with the application, and the check waits up to 40 seconds for two
 * MediaFile rows. Direct execute calls then run on an unchanged playlist and on a shortened one.
 * They check that nothing is downloaded again, that the rows are kept, and that a dropped entry
 * loses both its row and its file under media. The server is stopped and the files are deleted
 * however the checks end.
 */
package dgs.kiosks.sdk.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.utils.MediaTestSupport;

import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.services.ContinuousServices;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MediaServiceTest {

    /**
     * These are the local names the playlist makes the service write, so the finally block removes
     * exactly these.
     */
    static final String[] FILES = {"service-a.png", "service-b.avi"};

    /**
     * The registered service's first run brings the playlist; a run on the same playlist downloads nothing,
     * a changed one replaces the rows and deletes the dropped file.
     */
    @Test
    void registeredServiceBringsThePlaylistAndSkipsItWhenUnchanged() throws Exception {
        byte[] png = MediaTestSupport.png(Color.RED);
        // Single quotes keep the JSON readable here; the handler turns them into double quotes
        // before sending.
        String a = "{'url':'files/a.png','localFile':'service-a.png','type':'image','seconds':'5'}";
        String b = "{'url':'files/b.avi','localFile':'service-b.avi','type':'video','repeats':'2'}";
        // A one-element array lets the handler lambda read whatever playlist the test puts into
        // playlist[0] later.
        String[] playlist = {"{'time':'1','files':[" + a + "," + b + "]}"};
        AtomicInteger fileRequests = new AtomicInteger();
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/playlist", exchange -> reply(exchange, playlist[0].replace('\'', '"').getBytes()));
        // Every path under /files/ returns the PNG, so even service-b.avi ends up holding PNG
        // bytes, as the byte comparison below relies on.
        server.createContext("/files/", exchange -> {
            fileRequests.incrementAndGet();
            reply(exchange, png);
        });
        server.start();
        try (SdbClientConnection db = MediaTestSupport.freshDatabase("test_media_service")) {
            db.insert("MediaPlayList").addValue("Name", "default").addValue("Url", "http://127.0.0.1:" + server.getAddress().getPort() + "/playlist")
                    .addValue("PlayListTime", "").addValue("PlayListHash", "").execute();
            // The connection is provided before the service class is registered, because the
            // application creates the service instance itself.
            ContinuousServices.provisionInstance(SdbClientConnection.class, db);
            RaspuiApplication.getApplication().registerService(MediaService.class);

            // The registered service runs on its own, so the list is polled every 200 ms for up to
            // 40 s until both rows exist.
            long end = System.currentTimeMillis() + 40000;
            while (db.select("MediaFile").getRowCount() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // Each row is LocalFile, Type, Seconds and Repeats joined by spaces, with empty text
            // for a missing value, so a, with 5 seconds and no repeats, gives "service-a.png image
            // 5 ".
            assertEquals(List.of("service-a.png image 5 ", "service-b.avi video  2"), rows(db));
            assertArrayEquals(png, Files.readAllBytes(new File("media", "service-b.avi").toPath()));
            // Exactly one request per file: nothing is fetched twice during the first sync.
            assertEquals(2, fileRequests.get());

            Recordset before = db.select("MediaFile");
            new MediaService(db).execute();
            assertEquals(2, fileRequests.get());
            // The first row keeps its id after the second run, so unchanged rows are not deleted
            // and inserted again.
            assertEquals(before.getValue("MediaFileId"), db.select("MediaFile").getValue("MediaFileId"));

            // The time moves from 1 to 2 and b is dropped, so the next run must replace the rows.
            playlist[0] = "{'time':'2','files':[" + a + "]}";
            new MediaService(db).execute();
            assertEquals(List.of("service-a.png image 5 "), rows(db));
            assertFalse(new File("media", "service-b.avi").exists());
            assertTrue(new File("media", "service-a.png").exists());
        } finally {
            server.stop(0);
            MediaTestSupport.delete(FILES);
        }
    }

    /**
     * The rows are sorted so the comparison does not depend on the order in which the table
     * returns them.
     */
    static List<String> rows(SdbClientConnection db) throws IOException {
        List<String> rows = new ArrayList<>();
        for (Recordset rs = db.select("MediaFile"); !rs.eof(); rs.next()) {
            rows.add(String.join(" ", Arrays.asList(rs.getValue("LocalFile"), rs.getValue("Type"), rs.getValue("Seconds"), rs.getValue("Repeats"))));
        }
        rows.sort(null);
        return rows;
    }

    /**
     * The body length is sent as the content length, and closing the exchange ends the response.
     */
    static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
