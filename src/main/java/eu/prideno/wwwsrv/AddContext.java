package eu.prideno.wwwsrv;

/** Callback through which a web server adds its context handlers */
@FunctionalInterface
public interface AddContext {

    /**
     * Each handler carries its own context path, as BaseDynamicFileHandler's constructor shows.
     */
    void add(BaseHttpHandler handler);
}
