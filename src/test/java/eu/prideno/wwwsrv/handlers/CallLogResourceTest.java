package eu.prideno.wwwsrv.handlers;

import eu.prideno.wwwsrv.WebTestSupport;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallLogResourceTest {

    @Test
    void callLogPageNeedsBasicCredentials() throws Exception {
        File configDir = new File("config");
        boolean madeDir = configDir.mkdirs();
        File config = new File(configDir, "call-log.json");
        Files.write(config.toPath(), "{\"users\": {\"admin\": \"s3cret\"}}".getBytes(StandardCharsets.UTF_8));
        BasicJsonApiServer server = new BasicJsonApiServer();
        try {
            String page = WebTestSupport.start(server) + "/api/debug-call-log/";
            HttpResponse<String> anonymous = WebTestSupport.get(page);
            assertEquals(401, anonymous.statusCode());
            assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));

            HttpResponse<String> wrong = WebTestSupport.send(HttpRequest.newBuilder(URI.create(page))
                    .header("Authorization", basic("admin:guess")));
            assertEquals(401, wrong.statusCode());

            HttpResponse<String> admin = WebTestSupport.send(HttpRequest.newBuilder(URI.create(page))
                    .header("Authorization", basic("admin:s3cret")));
            assertEquals(200, admin.statusCode());
            assertTrue(admin.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            assertTrue(admin.body().contains("<h1>Call log</h1>"), admin.body());
        } finally {
            WebTestSupport.stop(server);
            config.delete();
            if (madeDir) {
                configDir.delete();
            }
        }
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
