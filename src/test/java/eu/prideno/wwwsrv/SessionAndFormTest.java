/*
 * Covers sessions, cookies and form parsing on one shared server. login stores a new session and
 * sets its cookie plus a lang cookie. desk requires a session of the given class and refuses
 * requests without one, while members redirects to the login page instead. form reads url-encoded
 * and multipart fields and an uploaded file saved under temp/forms, and parts reads a multipart
 * body directly. The teardown removes the temp folders the uploads create.
 */
package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.RedirectWhenNoSession;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.annotations.SessionRequired;
import eu.prideno.wwwsrv.impl.basicapi.BasicApiServer;
import eu.prideno.wwwsrv.sessions.BaseSession;
import eu.prideno.wwwsrv.sessions.SessionStore;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionAndFormTest {

    public static class ClerkSession extends BaseSession {
        /**
         * Read back by /desk/me to show the cookie resolved to a session of this class.
         */
        String name = "clerk";
    }

    @Route("login")
    public static class LoginHandler extends BaseCodeHandler {

        @Action("/")
        public void login() {
            // SessionStore.add registers the session; its cookie is named session_id_ followed by
            // the server's port, as the test checks.
            sendSessionCookie(SessionStore.add(new ClerkSession()));
            sendCookie("lang", "en");
        }
    }

    @Route("desk")
    @SessionRequired(ClerkSession.class)
    public static class DeskHandler extends BaseCodeHandler {

        @Action("me")
        public void me() throws IOException {
            sendResponse(200, "OK", "text/plain", getSession(ClerkSession.class).name);
        }
    }

    /**
     * "~/login" comes out as /login in the Location header.
     */
    @Route("members")
    @RedirectWhenNoSession("~/login")
    public static class MembersHandler extends BaseCodeHandler {

        @Action("list")
        public void list() {
        }
    }

    @Route("form")
    public static class FormHandler extends BaseCodeHandler {

        @Action("/")
        public void form() throws IOException {
            Form form = getForm();
            StringBuilder sb = new StringBuilder(getFormField("a") + "|" + getFormField("b"));
            FormAttachmentFile file = form.getFiles().get("doc");
            if (file != null) {
                sb.append("|").append(file.getFileName()).append("|")
                        .append(new String(Files.readAllBytes(file.getFileOnDisk().toPath()))).append("|")
                        .append(file.getFileOnDisk().getParentFile().getPath());
                // The upload is deleted once read, so temp/forms is empty when stop removes it.
                file.getFileOnDisk().delete();
            }
            sendResponse(200, "OK", "text/plain", sb.toString());
        }
    }

    @Route("parts")
    public static class PartsHandler extends BaseCodeHandler {

        @Action("/")
        public void parts() throws IOException {
            sendResponse(200, "OK", "text/plain", (String) readInputMultipartForm().get("note"));
        }
    }

    static BasicApiServer server = new BasicApiServer(LoginHandler.class, DeskHandler.class, MembersHandler.class, FormHandler.class, PartsHandler.class);
    static String base;

    @BeforeAll
    static void start() throws IOException {
        base = WebTestSupport.start(server);
    }

    @AfterAll
    static void stop() {
        WebTestSupport.stop(server);
        // File.delete removes only empty folders, so forms goes first, then temp.
        new java.io.File("temp/forms").delete();
        new java.io.File("temp").delete();
    }

    @Test
    void sessionRequiredAndRedirectWithoutSession() throws Exception {
        // Without a session, desk answers 403 and members answers 302 to /login.
        assertEquals(403, WebTestSupport.get(base + "/desk/me").statusCode());
        HttpResponse<String> redirect = WebTestSupport.get(base + "/members/list");
        assertEquals(302, redirect.statusCode());
        assertEquals("/login", redirect.headers().firstValue("Location").orElse(null));

        HttpResponse<String> login = WebTestSupport.get(base + "/login");
        // The first Set-Cookie is the session cookie, and only its name=value part before the
        // first semicolon is sent back.
        String sessionCookie = login.headers().allValues("Set-Cookie").get(0).split(";")[0];
        assertTrue(sessionCookie.startsWith("session_id_" + URI.create(base).getPort() + "="), sessionCookie);
        // The lang cookie carries Max-Age 315360000 seconds, that is 3650 days.
        assertTrue(login.headers().allValues("Set-Cookie").get(1).contains("Max-Age=315360000"));

        // The session cookie is found even when another cookie comes first in the header.
        HttpResponse<String> me = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/desk/me"))
                .header("Cookie", "lang=en; " + sessionCookie));
        assertEquals(200, me.statusCode());
        assertEquals("clerk", me.body());
        assertEquals(200, WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/members/list"))
                .header("Cookie", sessionCookie)).statusCode());
    }

    @Test
    void urlencodedAndMultipartForms() throws Exception {
        // a=1+2%26 decodes to "1 2&" (plus is a space, %26 an ampersand), and b=%C3%A9 decodes as
        // UTF-8 to é.
        HttpResponse<String> plain = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/form/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("a=1+2%26&b=%C3%A9")));
        assertEquals("1 2&|é", plain.body());

        // A line starting --Xy! looks like the boundary but differs, so it must stay in the file
        // content; b is absent and comes back as an empty string.
        String multipart = "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"a\"\r\n\r\n"
                + "first\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"doc\"; filename=\"note.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "line one\r\n--Xy! not the end\r\n"
                + "--XyZ--\r\n";
        HttpResponse<String> files = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/form/"))
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString(multipart)));
        // Expected are field a, an empty b, the upload's name, its content without the CRLF before
        // the closing boundary, and the folder it was saved in.
        assertEquals("first||note.txt|line one\r\n--Xy! not the end|temp/forms", files.body());

        // a text part whose lines end with a bare line-feed, one of them empty
        HttpResponse<String> parts = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/parts/"))
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n"
                        + "Content-Type: text/plain\r\n\r\nline one\n\nline two\r\n--XyZ--\r\n")));
        // The bare line feeds, the empty line included, come through unchanged; only the final
        // CRLF before the boundary is dropped.
        assertEquals("line one\n\nline two", parts.body());
    }
}
