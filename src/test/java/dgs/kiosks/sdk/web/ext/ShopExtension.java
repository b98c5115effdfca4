/*
 * Declares an HTTP handler on route "ext" whose "hello" action replies with plain text. The server
 * reaches the handler through listClasses, which hands this class's package to the repository
 * under the key "action".
 */
package dgs.kiosks.sdk.web.ext;

import dgs.kiosks.sdk.web.WebServerExtension;

import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Route;

import java.io.IOException;

/** An application's extension of the internal www server: a handler and the page ext.gx */
public class ShopExtension implements WebServerExtension {

    @Route("ext")
    public static class ExtHandler extends BaseCodeHandler {

        @Action("hello")
        public void hello() throws IOException {
            // Sends status 200 with reason "OK" and a plain-text body; this is the only action the
            // handler declares.
            sendResponse(200, "OK", "text/plain", "hello from extension");
        }
    }

    @Override
    public void listClasses(HandlerClassRepository repo) throws Exception {
        repo.addPackage("action", getClass().getPackage());
    }
}
