package dgs.kiosks.sdk.web;

import eu.prideno.wwwsrv.AddContext;
import eu.prideno.wwwsrv.HandlerClassRepository;

/**
 * A part of the kiosk's internal www server added by an application (implementations have a
 * public no-arg constructor). It registers its handler classes, e.g.
 * {@code repo.addPackage("action", getClass().getPackage())}, and may add contexts of its own.
 * The pages under the folder www of its package are served next to the server's own.
 */
public interface WebServerExtension {

    /**
     * Any exception thrown here propagates out of the server's listClasses.
     */
    void listClasses(HandlerClassRepository repo) throws Exception;

    /**
     * By default an extension adds no contexts beyond its handler classes.
     */
    default void defineRoutes(AddContext ac) {
    }
}
