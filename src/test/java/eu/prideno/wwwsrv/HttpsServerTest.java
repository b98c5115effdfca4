package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.impl.basicapi.BasicApiServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpsServerTest {

    @Route("hello")
    public static class HelloHandler extends BaseCodeHandler {

        /**
         * An action bound to "/" answers the route's own path, here /hello.
         */
        @Action("/")
        public void hello() throws IOException {
            sendResponse(200, "OK", "text/plain", "secure hello");
        }
    }

    @Test
    void servesOverTls(@TempDir Path dir) throws Exception {
        File keyStoreFile = dir.resolve("test.p12").toFile();
        char[] password = "secret123".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "secret123", "-keypass", "secret123")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyStoreFile)) {
            keyStore.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store is also the trust store, so the client accepts this self-signed
        // certificate with no other CA.
        tmf.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        BasicApiServer server = new BasicApiServer(HelloHandler.class);
        // Port 0 picks a free port; the JDK context is wrapped in the project's own SSLContext
        // type, which shares the simple name and so is written out in full.
        server.startHttps(new InetSocketAddress("127.0.0.1", 0), new eu.prideno.common.net.SSLContext(tls));
        try {
            // The bound port is read back from the running server.
            int port = WebTestSupport.port(server);
            // The client trusts the same context and stays on HTTP/1.1.
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(tls).build();
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/hello")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals("secure hello", response.body());
        } finally {
            WebTestSupport.stop(server);
        }
    }
}
