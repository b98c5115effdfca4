package eu.prideno.wwwsrv;

/** Decides whether a parsed request may be served; a rejected one is answered 403 */
public interface RequestFilter {

    /**
     * Called once per request after parsing, before any context is looked up.
     */
    boolean accept(BaseHttpExchange he);
}
