package eu.prideno.wwwsrv;

import java.io.IOException;

/** Renders a failed request; it must send the response */
public interface ErrorHandlerIntf {

    void setServer(BaseWebServer server);

    /**
     * Code and status are the HTTP code and text to answer with.
     */
    void handle(BaseHttpExchange he, Exception ex, int code, String status) throws IOException;
}
