/*
 * Fills the BaseWebServer hooks for an application with no pages: the listed classes are
 * registered with an empty prefix, one code-handler context serves everything from "/", errors get
 * a plain-text body, and connections use the base exchange unchanged.
 */
package eu.prideno.wwwsrv.impl.basicapi;

import eu.prideno.wwwsrv.AddContext;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.CodeHandlerContext;
import eu.prideno.wwwsrv.ErrorHandlerIntf;
import eu.prideno.wwwsrv.HandlerClassRepository;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A web server of code handlers only: the classes given to it, served from the root */
public class BasicApiServer extends BaseWebServer {

    /**
     * Protected so a subclass can append classes; they are registered in the order they were
     * added.
     */
    protected final List<Class<? extends BaseCodeHandler>> handlerClasses = new ArrayList<>();

    @SafeVarargs
    public BasicApiServer(Class<? extends BaseCodeHandler>... handlers) {
        handlerClasses.addAll(Arrays.asList(handlers));
    }

    @Override
    protected void listClasses(HandlerClassRepository classRepository) throws Exception {
        handlerClasses.forEach(cls -> classRepository.add("", cls));
    }

    @Override
    protected void defineRoutes(AddContext addContext) {
        addContext.add(new CodeHandlerContext("/"));
    }

    @Override
    protected ErrorHandlerIntf defineErrorHandler() {
        return new ErrorHandlerIntf() {
            @Override
            public void setServer(BaseWebServer server) {
            }

            @Override
            public void handle(BaseHttpExchange he, Exception ex, int code, String status) throws IOException {
                // The body is the code and status, e.g. "404 Not found", in UTF-8 plain text.
                he.sendResponse(code, status, "text/plain; charset=utf-8", code + " " + status);
            }
        };
    }

    @Override
    protected BaseHttpExchange createHttpExchange(Socket socket) {
        return new BaseHttpExchange(socket, this);
    }

    @Override
    public List<File> getSourceDebugDirectories() {
        // There are no source directories to report.
        return List.of();
    }
}
