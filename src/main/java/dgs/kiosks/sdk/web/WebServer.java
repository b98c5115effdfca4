/*
 * Sets up the kiosk's www server from a base package and a list of extensions: listClasses and
 * defineRoutes register the base handlers first and then each extension's, and documents are
 * looked up across a list of roots holding this class followed by each extension's class in list
 * order. For every path the design-time source copy is tried first, then each root's classpath
 * folder, and the first hit wins, so the base documents shadow an extension's file of the same
 * path.
 */
package dgs.kiosks.sdk.web;

import eu.prideno.wwwsrv.AddContext;
import eu.prideno.wwwsrv.BaseDynamicFileHandler;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.CodeHandlerContext;
import eu.prideno.wwwsrv.ErrorHandlerIntf;
import eu.prideno.wwwsrv.HandlerClassRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The kiosk's internal www server. The handler classes of its package (scope "action", so pages
 * reach their @data methods) and of the extensions answer under /action/; the documents of the
 * folder www of the package and of each extension's package are served from the root:
 * www/pub/ the pages and files, www/src/ the layouts and fragments, www/compile/ the @import
 * bundles (compile/&lt;name&gt;.list names the files of the bundle, one a line). In design mode
 * the documents are read from src/main/resources first.
 */
public class WebServer extends BaseWebServer {

    private final Package basePackage;
    private final List<WebServerExtension> extensions;
    private final List<Class<?>> documentRoots = new ArrayList<>();

    public WebServer(Package basePackage, List<WebServerExtension> extensions) {
        this.basePackage = basePackage;
        // A null list is treated as no extensions, so the loops below need no null checks.
        this.extensions = extensions == null ? List.of() : extensions;
        documentRoots.add(WebServer.class);
        this.extensions.forEach(ext -> documentRoots.add(ext.getClass()));
    }

    @Override
    protected void listClasses(HandlerClassRepository repo) throws Exception {
        repo.addPackage("action", basePackage);
        for (WebServerExtension extension : extensions) {
            extension.listClasses(repo);
        }
    }

    @Override
    protected void defineRoutes(AddContext addContext) {
        // The code handler context is added before the root document handler, and the extension
        // contexts come after both.
        addContext.add(new CodeHandlerContext("action"));
        addContext.add(new Documents());
        extensions.forEach(ext -> ext.defineRoutes(addContext));
    }

    @Override
    protected ErrorHandlerIntf defineErrorHandler() {
        return new ErrorHandlerIntf() {
            @Override
            public void setServer(BaseWebServer server) {
            }

            @Override
            public void handle(BaseHttpExchange he, Exception ex, int code, String status) throws IOException {
                // Code and status are HTML-escaped before going into the page body, so characters
                // such as < in the status show as text.
                String text = StringEscapeUtils.escapeHtml4(code + " " + status);
                he.sendResponse(code, status, "text/html; charset=utf-8", "<html><body><h1>" + text + "</h1></body></html>");
            }
        };
    }

    @Override
    protected BaseHttpExchange createHttpExchange(Socket socket) {
        return new BaseHttpExchange(socket, this);
    }

    @Override
    public List<File> getSourceDebugDirectories() {
        List<File> dirs = new ArrayList<>();
        for (Class<?> root : documentRoots) {
            // Only folders that exist are returned; with no source tree present the list is empty.
            File dir = new File("src/main/resources/" + wwwPath(root));
            if (dir.isDirectory()) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    private String wwwPath(Class<?> root) {
        // The server's own root maps to the base package rather than this class's package: base
        // package a.b gives a/b/www/, while an extension uses its own class's package.
        String pkg = root == WebServer.class ? basePackage.getName() : root.getPackageName();
        return pkg.replace('.', '/') + "/www/";
    }

    private class Documents extends BaseDynamicFileHandler {

        Documents() {
            super("/");
        }

        /** The first of the document roots holding the file, or null */
        private InputStream open(String path) throws IOException {
            InputStream is = openSourceDebugFile(path);
            for (int i = 0; is == null && i < documentRoots.size(); i++) {
                Class<?> root = documentRoots.get(i);
                is = root.getResourceAsStream("/" + wwwPath(root) + path);
            }
            return is;
        }

        @Override
        public InputStream getSrcStream(String innerPath) throws IOException {
            return open("src/" + innerPath);
        }

        @Override
        public InputStream getPubStream(String innerPath) throws IOException {
            return open("pub/" + innerPath);
        }

        @Override
        public InputStream getCompiledStream(String innerPath) throws IOException {
            return open("compile/" + innerPath);
        }

        @Override
        public List<String> compileList(String resource) {
            List<String> files = new ArrayList<>();
            try (InputStream is = open("compile/" + resource + ".list")) {
                if (is != null) {
                    // Lines are split on newline and trimmed, which also drops a trailing carriage
                    // return; blank lines are skipped, and a missing list yields an empty list.
                    for (String line : new String(is.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (!line.trim().isEmpty()) {
                            files.add(line.trim());
                        }
                    }
                }
            } catch (IOException ex) {
                // Read failures become unchecked so the method keeps its signature without a
                // throws clause.
                throw new RuntimeException(ex);
            }
            return files;
        }
    }
}
