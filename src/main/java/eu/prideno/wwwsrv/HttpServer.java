/*
 * Binds a plain server socket and hands it to the shared accept loop; the static bind helper also
 * binds the HTTPS server's socket.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;

/** Plain HTTP server */
public class HttpServer extends Server {

    public HttpServer(BaseWebServer webServer, InetSocketAddress address, RequestFilter requestFilter, ExecutorService executor) throws IOException {
        super(webServer, bind(new ServerSocket(), address), requestFilter, executor);
    }

    static ServerSocket bind(ServerSocket serverSocket, InetSocketAddress address) throws IOException {
        serverSocket.setReuseAddress(true);
        // Address reuse only takes effect if set before bind; 64 is the backlog of connections
        // waiting to be accepted.
        serverSocket.bind(address, 64);
        return serverSocket;
    }
}
