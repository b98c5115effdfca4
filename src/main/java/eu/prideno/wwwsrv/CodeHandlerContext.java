package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.sessions.SessionStore;

/** Hands the requests under its context to the server's action and JSON handlers */
public class CodeHandlerContext extends BaseHttpHandler {

    public CodeHandlerContext(String httpContext) {
        super(httpContext);
    }

    @Override
    public void handle(BaseHttpExchange he) {
        // Passes the full request path, context prefix included, with the session found for this
        // exchange.
        server.runActionHandler(he.getRequestURI().getPath(), he, SessionStore.find(he));
    }
}
