/*
 * Builds an unbound TLS server socket from the given context or the JVM default factory, binds it
 * with the plain server's helper, and passes it to the same accept loop.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.net.SSLContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import javax.net.ssl.SSLServerSocketFactory;

/** HTTPS server; without an SSL context it uses the JVM's default key store settings */
public class HttpsServer extends Server {

    public HttpsServer(SSLContext sslc, BaseWebServer webServer, InetSocketAddress address, RequestFilter requestFilter, ExecutorService executor) throws IOException {
        super(webServer, HttpServer.bind(factory(sslc).createServerSocket(), address), requestFilter, executor);
    }

    private static SSLServerSocketFactory factory(SSLContext sslc) {
        // A wrapper whose inner context is null is handled like no wrapper at all.
        if (sslc == null || sslc.getContext() == null) {
            return (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        }
        return sslc.getContext().getServerSocketFactory();
    }
}
