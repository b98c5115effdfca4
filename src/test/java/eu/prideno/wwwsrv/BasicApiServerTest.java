/*
 * Exercises the annotation-routed API server with one handler class mounted at shop/{shop}. The
 * route parameter reaches the handler's constructor, an @Action method writes a plain response,
 * and @JsonApiCall methods take a JSON body and a further path parameter and return an object sent
 * back as JSON. One server is shared by the tests through WebTestSupport; the last test builds a
 * separate JSON server to check its 404 body.
 */
package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.FlatTimeout;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.JsonErrors;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.impl.basicapi.BasicApiServer;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BasicApiServerTest {

    /**
     * Serves as both the JSON request body and the reply: name comes from the body, while shop and
     * item are filled in from the route.
     */
    public static class Item {
        String name;
        int shop;
        long item;
    }

    @Route("shop/{shop}")
    @JsonErrors
    public static class ShopHandler extends BaseCodeHandler {

        /**
         * Filled from the {shop} route segment, e.g. /shop/7/ping answers pong 7.
         */
        private final int shop;

        public ShopHandler(int shop) {
            this.shop = shop;
        }

        @Action("ping")
        public void ping() throws IOException {
            sendResponse(200, "OK", "text/plain", "pong " + shop);
        }

        @JsonApiCall("item/{item}")
        public Item item(Item request, long item) {
            request.shop = shop;
            request.item = item;
            return request;
        }

        @JsonApiCall("fail")
        @FlatTimeout(300)
        public Item fail() {
            throw new ErrorResult(409, "Sold out");
        }
    }

    /**
     * Built once for the class; start returns the base URL every test uses.
     */
    static BasicApiServer server = new BasicApiServer(ShopHandler.class);
    static String base;

    @BeforeAll
    static void start() throws IOException {
        base = WebTestSupport.start(server);
    }

    @AfterAll
    static void stop() {
        WebTestSupport.stop(server);
    }

    @Test
    void actionsAndJsonCallsWithRouteParameters() throws Exception {
        HttpResponse<String> ping = WebTestSupport.get(base + "/shop/7/ping");
        assertEquals(200, ping.statusCode());
        assertEquals("pong 7", ping.body());

        HttpResponse<String> item = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/shop/7/item/42"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"tea\"}")));
        assertEquals(200, item.statusCode());
        assertTrue(item.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        Item answer = new com.google.gson.Gson().fromJson(item.body(), Item.class);
        assertEquals("tea", answer.name);
        assertEquals(7, answer.shop);
        assertEquals(42, answer.item);

        // A path with no matching action gives 404.
        assertEquals(404, WebTestSupport.get(base + "/shop/7/nothing/here").statusCode());
    }

    @Test
    void jsonErrorsWaitTheFlatTimeout() throws Exception {
        long start = System.currentTimeMillis();
        HttpResponse<String> fail = WebTestSupport.get(base + "/shop/1/fail");
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(409, fail.statusCode());
        assertTrue(fail.body().contains("\"code\": 409") && fail.body().contains("Sold out"), fail.body());
    }

    @Test
    void chunkedRequestBodyReachesTheJsonCall() throws Exception {
        byte[] json = "{\"name\":\"chunked\"}".getBytes(StandardCharsets.UTF_8);
        // ofInputStream has no known length, so the client sends the body chunked, and the server
        // must still decode it into the request object.
        HttpResponse<String> item = WebTestSupport.send(HttpRequest.newBuilder(URI.create(base + "/shop/2/item/3"))
                .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(json))));
        assertEquals(200, item.statusCode());
        assertTrue(item.body().contains("\"chunked\""), item.body());
    }

    @Test
    void jsonServerAnswersMissingRoutesAsJson() throws Exception {
        // Handlers are added after construction here. Unmatched paths get a JSON body with code
        // 404, written with no space after the colon, unlike the @JsonErrors reply above.
        BasicJsonApiServer json = new BasicJsonApiServer();
        json.addHandlers(ShopHandler.class);
        String jsonBase = WebTestSupport.start(json);
        try {
            assertEquals("pong 5", WebTestSupport.get(jsonBase + "/shop/5/ping").body());
            HttpResponse<String> missing = WebTestSupport.get(jsonBase + "/nothing");
            assertEquals(404, missing.statusCode());
            assertTrue(missing.body().contains("\"code\":404"), missing.body());
        } finally {
            WebTestSupport.stop(json);
        }
    }
}
