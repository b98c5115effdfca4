/*
 * Starts the internal web server with its own package and ShopExtension on a test Postgres
 * database, then checks pages, handlers, sessions and static files over HTTP. ShopHandler provides
 * the "shop" route's action, data, redirect and fragment handlers that the test pages call. The
 * server and database are shared by all tests: start creates and seeds the stock table once, stop
 * closes both, and data one test writes stays for the next. Session cookies are made by adding a
 * ShopSession to SessionStore and naming the cookie after the server port.
 */
package dgs.kiosks.sdk.web;

import dgs.kiosks.sdk.web.ext.ShopExtension;

import eu.prideno.common.files.StringList;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.WebTestSupport;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.Fragment;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.sessions.BaseSession;
import eu.prideno.wwwsrv.sessions.SessionStore;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The internal www server as KioskApplication starts it, with the pages of src/test/resources/dgs/kiosks/sdk/web/ */
class WebServerTest {

    /**
     * An empty session type: the tests only need a session to exist.
     */
    public static class ShopSession extends BaseSession {
    }

    @Route("shop")
    public static class ShopHandler extends BaseCodeHandler {

        @Action("ping")
        public void ping() throws IOException {
            // Served at /action/shop/ping.
            sendResponse(200, "OK", "text/plain", "pong");
        }

        @Data("stats")
        public void stats() {
            // stats.gx renders this value as "visits=3".
            addData("visits", 3);
        }

        @Data("guard")
        public void guard() {
            // guarded.gx uses this handler, and its redirect replaces the page.
            redirect("~/public/Login.gx");
        }

        @Fragment("banner")
        public void banner(StringList out) {
            out.add("<b>banner</b>");
        }
    }

    static final String DATABASE = "webservertest";
    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;
    static SdbClientConnection db;
    static WebServer server = new WebServer(WebServer.class.getPackage(), List.of(new ShopExtension()));
    static String base;

    @BeforeAll
    static void start() throws Exception {
        TestDatabases.drop(DATABASE);
        db = new SdbClientConnection(PG, DATABASE);
        // Lets the pages' sqlfile commands find SQL files relative to this class.
        db.setBaseForSqlFiles(WebServerTest.class);
        db.executeCommand("create table stock (name text, qty integer)");
        // The doubled quote stores the name o'tea, which the stock page's skip parameter matches
        // later.
        db.executeCommand("insert into stock values ('cola', 2), ('o''tea', 1), ('water', 9)");
        base = WebTestSupport.start(server);
        server.setDefaultDb(db);
    }

    @AfterAll
    static void stop() throws Exception {
        WebTestSupport.stop(server);
        db.close();
    }

    @Test
    void pageWithModifiersRepeatNestedIfsLayoutAndFragment() throws Exception {
        HttpResponse<String> page = WebTestSupport.get(base + "/shop.gx");
        assertEquals(200, page.statusCode());
        String html = page.body();
        // The title shows the "&" escaped as "&amp;", while the footer in the check below shows it
        // raw, so escaping depends on where the value is placed.
        assertTrue(html.startsWith("<html><head><title>Tea &amp; Co</title>"), html);
        // Each item line shows the name, its URL-encoded form, a two-decimal price, a size in KiB,
        // and a date-time and a time. mate has no date-time or time, so both fields stay empty.
        assertTrue(html.contains("<li>green tea|green+tea|12.50|1.5 KiB|2024-05-01 13:45|13:45:10.500</li>\n<li>mate|mate|3.00|2.0 KiB||</li>"), html);
        assertTrue(html.contains("</li>\ncheap=mate\n"), html);
        assertTrue(html.contains("nested-shown\nafter-nested\n<footer>Tea & Co</footer>\n</body></html>"), html);
        // Nothing from the branches whose conditions fail is printed.
        assertFalse(html.contains("hidden"), html);
    }

    @Test
    void sqlSqlfileAndSqlActionAgainstTheDatabase() throws Exception {
        // %27 decodes to an apostrophe, so skip equals "o'tea" and that row is left out of the
        // "all" list.
        String html = WebTestSupport.get(base + "/stock.gx?skip=o%27tea").body();
        assertTrue(html.contains("low=cola\nlow=o'tea\nall=cola/2\nall=water/9\n"), html);

        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find(), html);
        // The form's action is relative, so it is resolved against the page URL before posting.
        URI target = URI.create(base + "/stock.gx").resolve(action.group(1));
        HttpResponse<String> posted = WebTestSupport.send(HttpRequest.newBuilder(target)
                .header("Content-Type", "application/x-www-form-urlencoded").header("Referer", base + "/stock.gx")
                .POST(HttpRequest.BodyPublishers.ofString("name=d%27or&qty=4")));
        // After the action the server redirects to the Referer, and the posted name d'or is stored
        // with quantity 4.
        assertEquals(302, posted.statusCode());
        assertEquals(base + "/stock.gx", posted.headers().firstValue("Location").orElse(""));
        assertEquals(4, db.executeQueryInt("select qty from stock where name = 'd''or'"));

        // the action's message reaches the next page of the session escaped once
        String cookie = "session_id_" + WebTestSupport.port(server) + "=" + SessionStore.add(new ShopSession());
        // The name decodes to "Tee & Müsli"; the next page shows it escaped once, as "&amp;" and
        // "&uuml;".
        WebTestSupport.send(HttpRequest.newBuilder(target).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").header("Referer", base + "/stock.gx")
                .POST(HttpRequest.BodyPublishers.ofString("name=Tee+%26+M%C3%BCsli&qty=1")));
        html = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/stock.gx")).header("Cookie", cookie)).body();
        assertTrue(html.contains("msg=Added Tee &amp; M&uuml;sli\n"), html);
    }

    @Test
    void dataAndFragmentHandlersAndSessionPages() throws Exception {
        // The data handler's value comes first, then the fragment's markup.
        assertEquals("visits=3\n<b>banner</b>", WebTestSupport.get(base + "/stats.gx").body());

        HttpResponse<String> noSession = WebTestSupport.get(base + "/secret.gx");
        assertEquals(302, noSession.statusCode());
        // Without a session the server redirects to the login page, passing the requested path
        // URL-encoded in go.
        assertEquals("/public/Login.gx?go=%2Fsecret.gx", noSession.headers().firstValue("Location").orElse(""));

        String cookie = "session_id_" + WebTestSupport.port(server) + "=" + SessionStore.add(new ShopSession());
        HttpResponse<String> withSession = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/secret.gx")).header("Cookie", cookie));
        assertEquals("secret for you", withSession.body());
    }

    @Test
    void persistedValueAndAttachmentDisposition() throws Exception {
        String cookie = "session_id_" + WebTestSupport.port(server) + "=" + SessionStore.add(new ShopSession());
        // The first request stores the note and sends the response as an attachment named
        // note.txt; the second request has no parameter and reads the stored value back from the
        // same session.
        HttpResponse<String> first = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/note.gx?note=kept")).header("Cookie", cookie));
        assertEquals("attachment; filename=\"note.txt\"", first.headers().firstValue("Content-Disposition").orElse(""));
        assertEquals("note=kept", WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/note.gx")).header("Cookie", cookie)).body());
    }

    @Test
    void servesHandlersOfItsPackageAndOfExtensions() throws Exception {
        // Actions are reached at /action/<route>/<name>, both for this package and for extensions.
        assertEquals("pong", WebTestSupport.get(base + "/action/shop/ping").body());
        assertEquals("hello from extension", WebTestSupport.get(base + "/action/ext/hello").body());
        assertEquals("answer=42", WebTestSupport.get(base + "/ext.gx").body());
    }

    @Test
    void filesRedirectsBundlesAndMissingDocuments() throws Exception {
        HttpResponse<String> file = WebTestSupport.get(base + "/plain.txt");
        assertEquals("plain text\n", file.body());
        assertTrue(file.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

        HttpResponse<String> html = WebTestSupport.get(base + "/shop.html?x=1");
        assertEquals(302, html.statusCode());
        // A .html request is redirected to the matching .gx page, keeping its query.
        assertEquals("/shop.gx?x=1", html.headers().firstValue("Location").orElse(""));

        // The bundle name is taken from the page's script tag rather than fixed; its body joins
        // the two scripts in order.
        Matcher script = Pattern.compile("src=\"(/compile/compiled-javascript\\.[^\"]+x\\.js)\"").matcher(WebTestSupport.get(base + "/shop.gx").body());
        assertTrue(script.find());
        assertEquals("a();\nb();\n", WebTestSupport.get(base + script.group(1)).body());

        assertEquals(404, WebTestSupport.get(base + "/nothing.gx").statusCode());
        // An unknown server-side action id gets 404, the same as a missing page.
        assertEquals(404, WebTestSupport.get(base + "/__saction/0123").statusCode());
    }

    @Test
    void redirectFromDataHandlerWinsOverThePage() throws Exception {
        HttpResponse<String> page = WebTestSupport.get(base + "/guarded.gx");
        assertEquals(302, page.statusCode());
        // Unlike the session check, this redirect carries no go parameter.
        assertEquals("/public/Login.gx", page.headers().firstValue("Location").orElse(""));
        assertFalse(page.body().contains("guarded content"));
    }
}
