/*
 * Reuses the basic server's setup and makes every error reply JSON through two routes. Exceptions
 * reach the error handler, while status-only answers such as the accept loop's 403 and 404 reach
 * the overridden sendResponse. Both routes end in sendJsonError, which serializes the default
 * error format with one shared Gson instance.
 */
package eu.prideno.wwwsrv.impl.json;

import com.google.gson.Gson;

import eu.prideno.utils.GsonUtils;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.DefaultJsonErrorFormat;
import eu.prideno.wwwsrv.ErrorHandlerIntf;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.handlers.CallLogResource;
import eu.prideno.wwwsrv.impl.basicapi.BasicApiServer;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * The JSON API server of the debug modules: they add their handler classes before it starts.
 * Every error, also a missing route or failed authentication, is answered as JSON. The call-log
 * page is served under api/debug-call-log.
 */
public class BasicJsonApiServer extends BasicApiServer {

    private static final Gson GSON = GsonUtils.newGson(false);

    @SafeVarargs
    public final void addHandlers(Class<? extends BaseCodeHandler>... handlers) {
        // Appends to the same list the constructor filled, so constructor and added classes are
        // registered together.
        handlerClasses.addAll(Arrays.asList(handlers));
    }

    @Override
    protected void listClasses(HandlerClassRepository classRepository) throws Exception {
        super.listClasses(classRepository);
        // The call-log resource is registered after the application classes, under the "api"
        // prefix.
        classRepository.add("api", CallLogResource.class);
    }

    @Override
    protected ErrorHandlerIntf defineErrorHandler() {
        return new ErrorHandlerIntf() {
            @Override
            public void setServer(BaseWebServer server) {
            }

            @Override
            public void handle(BaseHttpExchange he, Exception ex, int code, String status) throws IOException {
                sendJsonError(he, ex, code, status);
            }
        };
    }

    @Override
    protected BaseHttpExchange createHttpExchange(Socket socket) {
        return new BaseHttpExchange(socket, this) {
            @Override
            public void sendResponse(int code, String status) throws IOException {
                // Codes below 400 keep the plain answer. A 403 from the request filter, for
                // example, becomes an ErrorResult(403, "Forbidden") rendered as JSON.
                if (code >= 400) {
                    sendJsonError(this, new ErrorResult(code, status), code, status);
                } else {
                    super.sendResponse(code, status);
                }
            }
        };
    }

    private static void sendJsonError(BaseHttpExchange he, Exception ex, int code, String status) throws IOException {
        // A new default format object is built for each error; the body is sent as
        // application/json.
        he.sendResponse(code, status, "application/json", GSON.toJson(new DefaultJsonErrorFormat().getErrorObject(ex)));
    }
}
