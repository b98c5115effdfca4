/*
 * Routes each request under the handler's context by its inner path: a __saction/ segment runs a
 * cached SQL action, compile/ serves bundle files, .html may redirect to .gx, .gx pages are
 * rendered through GxProcessor, and anything else is streamed from getPubStream. Pages and actions
 * gather the session, the query or form and the request into DataValues and use the server's
 * database. ErrorResult carries failures and redirects: a 302 is answered here, and any other code
 * goes to the caller. Most branches use the server field, so it must be set before handling.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.net.UrlEncoding;
import eu.prideno.utils.MimeTypes;
import eu.prideno.wwwsrv.sessions.BaseSession;
import eu.prideno.wwwsrv.sessions.SessionStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serves a document tree under its context: .gx pages rendered by GxProcessor with the server's
 * database (the query parameters are their data), other public files as they are, x.html
 * redirected to x.gx when the server asks for it, the @import bundles under compile/ and the
 * stored @sact actions under __saction/&lt;hash&gt;. Subclasses give the streams; a missing
 * document is a null stream.
 */
public abstract class BaseDynamicFileHandler extends BaseHttpHandler implements DocumentStreamProvider {

    public BaseDynamicFileHandler(String httpContext) {
        super(httpContext);
    }

    @Override
    public DocumentStreamProvider getCompatibleStreamProvider(String address) {
        // A handler not yet attached to a server has no other servers to search.
        if (server == null) {
            return null;
        }
        for (Server srv : server.httpList) {
            BaseHttpHandler handler = srv.findContext(address);
            if (handler instanceof DocumentStreamProvider) {
                return (DocumentStreamProvider) handler;
            }
        }
        return null;
    }

    @Override
    public void handle(BaseHttpExchange he) throws Exception {
        String path = he.getRequestURI().getPath();
        // Skips the joined context and the slash after it: with context /app, /app/a/b.gx gives
        // a/b.gx, and Math.min turns a bare /app into an empty path.
        String inner = path.substring(Math.min(path.length(), RouteUtils.join(getHttpContext()).length() + 1));
        if (inner.startsWith("/")) {
            inner = inner.substring(1);
        }
        // Folder requests get their index page, so docs/ becomes docs/index.gx.
        if (inner.isEmpty() || inner.endsWith("/")) {
            inner += "index.gx";
        }
        // Padding with slashes also catches .. as the first, last or only segment, e.g. ../x
        // becomes /../x/.
        if (("/" + inner + "/").contains("/../")) {
            throw new ErrorResult(404, "Not found");
        }
        BaseSession session = SessionStore.find(he);
        try {
            // The marker is found anywhere in the path, and everything after it is the action's
            // hash.
            int action = inner.indexOf("__saction/");
            if (action >= 0) {
                runSqlAction(he, session, inner.substring(action + "__saction/".length()));
            } else if (inner.startsWith("compile/")) {
                sendCompiled(he, inner.substring("compile/".length()));
            } else if (inner.endsWith(".html") && server.isRedirectingHtmlToGx()) {
                String query = he.getRequestURI().getRawQuery();
                // Drops the five characters of .html and keeps the raw query, so /a/p.html?x=1
                // goes to /a/p.gx?x=1.
                he.getResponseHeaders().put("Location", path.substring(0, path.length() - 5) + ".gx" + (query == null ? "" : "?" + query));
                he.sendResponse(302, "Redirect");
            } else if (inner.endsWith(".gx")) {
                sendPage(he, session, inner);
            } else {
                InputStream is = getPubStream(inner);
                if (is == null) {
                    throw new ErrorResult(404, "Not found");
                }
                try (is) {
                    he.sendResponse(200, "OK", mimeType(inner), 0, is, false);
                }
            }
        } catch (ErrorResult er) {
            if (er instanceof RedirectionResult) {
                // ~/ in the target is replaced by the server's address base.
                he.getResponseHeaders().put("Location", ((RedirectionResult) er).getLocation().replace("~/", server.getAddrBase()));
            }
            // Only 302 is answered here; other codes, including redirects carrying another code,
            // reach the caller with Location already set.
            if (er.getCode() != 302) {
                throw er;
            }
            he.sendResponse(302, er.getStatus());
        }
    }

    private void sendPage(BaseHttpExchange he, BaseSession session, String inner) throws Exception {
        // load turns a missing page into a 404.
        StringList source = load(getPubStream(inner));
        DataValues data = new DataValues(session, he);
        String query = he.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                // Splits on the first = only; a parameter without one gets an empty value, so
                // a=1&b gives a=1 and b empty.
                String[] kv = param.split("=", 2);
                data.put(UrlEncoding.decode(kv[0]), kv.length > 1 ? UrlEncoding.decode(kv[1]) : "");
            }
        }
        StringList output = new StringList();
        new GxProcessor(data, he, session, inner, server.designMode).setStreamProvider(this).setDatabase(server.getDB())
                .setDocumentNameForLogging(he.getDocument()).process(source, output);
        DebugDataOverlay.append(he, output);
        // A page may set its own Content-Type while it is processed; otherwise UTF-8 HTML is sent.
        String type = he.getResponseHeaders().get("Content-Type");
        he.sendResponse(200, "OK", type == null ? "text/html; charset=utf-8" : type, output.getText());
    }

    /** compile/&lt;ctx&gt;/&lt;file&gt;: one file of a bundle; compile/compiled-&lt;ctx&gt;.&lt;crumb&gt;x.&lt;ext&gt;: the whole bundle */
    private void sendCompiled(BaseHttpExchange he, String name) throws IOException {
        if (!name.startsWith("compiled-")) {
            InputStream is = getCompiledStream(name);
            if (is == null) {
                throw new ErrorResult(404, "Not found");
            }
            try (is) {
                he.sendResponse(200, "OK", mimeType(name), 0, is, false);
            }
            return;
        }
        String context = name.substring("compiled-".length());
        // The context runs up to the first dot: compiled-main.3x.js gives main, and a name without
        // a dot gives an empty context.
        context = context.substring(0, Math.max(0, context.indexOf('.')));
        StringBuilder sb = new StringBuilder();
        for (String file : compileList(context)) {
            // Each file is loaded in compileList's order and followed by a newline; a missing one
            // ends the request with 404.
            sb.append(load(getCompiledStream(context + "/" + file)).getText()).append('\n');
        }
        byte[] bundle = sb.toString().getBytes(StandardCharsets.UTF_8);
        he.sendResponse(200, "OK", mimeType(name), bundle.length, new ByteArrayInputStream(bundle), false);
    }

    /** Runs a stored @sact action with the request's form as data, then goes back to the referring page */
    private void runSqlAction(BaseHttpExchange he, BaseSession session, String hash) throws Exception {
        CachedAction action = server.getCachedAction(hash);
        if (action == null) {
            throw new ErrorResult(404, "Action not found");
        }
        DataValues data = new DataValues(session, he);
        BaseCodeHandler form = new BaseCodeHandler();
        form.init(he.getDocument(), data, he, server, session);
        data.putAll(form.readInputForm());
        StringList sql = new StringList();
        // The action's code is rendered under the SQL charset restriction, and the result runs as
        // one command.
        new GxProcessor(data, he, session, action.getPath(), server.designMode).process(action.getCode(), sql, CharsetRestrictions.SQL);
        server.getDB().executeCommand(sql.getText());
        // The message is shown only when the action has one and a session exists to hold it.
        if (action.getMessage() != null && session != null) {
            StringList message = new StringList();
            new GxProcessor(data, he, session, action.getPath(), server.designMode).process(action.getMessage(), message, CharsetRestrictions.TEXT);
            session.setMessageDialog(null, message.getText().trim(), null);
        }
        // The user returns to the page that sent the form.
        form.redirectToReferer();
    }

    /** In design mode: the file of that path in the first source debug directory of the server having it; else null */
    protected InputStream openSourceDebugFile(String path) throws IOException {
        if (server != null && server.designMode) {
            // The first directory holding the file wins; the caller closes the returned stream.
            for (File dir : server.getSourceDebugDirectories()) {
                File file = new File(dir, path);
                if (file.isFile()) {
                    return new FileInputStream(file);
                }
            }
        }
        return null;
    }

    private static StringList load(InputStream is) throws IOException {
        if (is == null) {
            throw new ErrorResult(404, "Not found");
        }
        StringList sl = new FileBasedStringList();
        try (is) {
            sl.loadFromStream(is);
        }
        return sl;
    }

    private static String mimeType(String name) {
        String type = MimeTypes.getMimeType(name);
        return type == null ? "application/octet-stream" : type;
    }
}
