package eu.prideno.wwwsrv;

/** A handler serving every request whose path lies under its context */
public abstract class BaseHttpHandler {

    /**
     * The path prefix this handler is registered under.
     */
    private final String httpContext;
    /**
     * Null until setServer is called; handle in CodeHandlerContext relies on it.
     */
    protected BaseWebServer server;

    protected BaseHttpHandler(String httpContext) {
        this.httpContext = httpContext;
    }

    public String getHttpContext() {
        return httpContext;
    }

    public void setServer(BaseWebServer server) {
        this.server = server;
    }

    public abstract void handle(BaseHttpExchange he) throws Exception;
}
