package eu.prideno.wwwsrv;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Starts web servers on a free loopback port and calls them */
public class WebTestSupport {

    public static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** Starts the server on 127.0.0.1 and returns its base address, e.g. http://127.0.0.1:40123 */
    public static String start(BaseWebServer server) throws IOException {
        server.startHttp(new InetSocketAddress("127.0.0.1", 0));
        return "http://127.0.0.1:" + port(server);
    }

    /** Port of the server started last */
    public static int port(BaseWebServer server) {
        return server.httpList.get(server.httpList.size() - 1).getPort();
    }

    public static void stop(BaseWebServer server) {
        server.httpList.forEach(Server::stop);
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String url) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }
}
