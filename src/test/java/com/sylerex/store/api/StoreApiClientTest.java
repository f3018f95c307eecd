/*
 * Tests StoreApiClient against two servers: the stub store, which checks the request signature,
 * and a plain JDK HttpServer that replies with whatever status code the request path names. A
 * wrong secret gives a 401 that is not retryable. Statuses 429 and 503 are retryable and 404 is
 * not, and the message quotes the body's "error" field. A store that cannot be reached also yields
 * a retryable ApiException.
 */
package com.sylerex.store.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sylerex.store.StandIn;
import com.sylerex.store.StoreConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import stubs.store.StubStore;

/** The store client: its signature is accepted, and failures split into retryable and not. */
class StoreApiClientTest {

    /**
     * Builds a client from an in-memory config holding only the URL, key id, secret and a 5-second
     * request timeout, so each test can choose the URL and secret it uses.
     */
    private static StoreApiClient client(String url, String secret) {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("api.url", url);
        cfg.set("api.key-id", StandIn.KEY);
        cfg.set("api.secret", secret);
        cfg.set("delivery.request-timeout-seconds", 5);
        return new StoreApiClient(new StoreConfig(cfg), Logger.getLogger("test"));
    }

    @Test
    void stubAcceptsTheSignatureAndRefusesAWrongSecret() throws Exception {
        StubStore store = StandIn.store();
        try {
            // An empty catalogue comes back as an empty "categories" array, which shows the stub
            // accepted the signature.
            assertTrue(client(StandIn.url(store), StandIn.SECRET).post("/api/minecraft/store", Map.of())
                    .getAsJsonArray("categories").isEmpty());
            ApiException e = assertThrows(ApiException.class,
                    () -> client(StandIn.url(store), "wrong").post("/api/minecraft/store", Map.of()));
            assertEquals("Store replied 401: Invalid server credentials", e.getMessage());
            assertFalse(e.isRetryable());
        } finally {
            store.stop();
        }
    }

    @Test
    void rateLimitsServerErrorsAndUnreachableStoresAreRetryableOtherClientErrorsNot() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"nope\"}".getBytes(StandardCharsets.UTF_8);
            // The path without its leading slash is the status to send, so a POST to "/503" gets a
            // 503 with the body {"error":"nope"}.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            for (int status : new int[]{429, 503, 404}) {
                ApiException e = assertThrows(ApiException.class, () -> client(url, "s").post("/" + status, Map.of()));
                assertEquals("Store replied " + status + ": nope", e.getMessage());
                // Only 404 is expected to be final; a rate limit (429) and a server error (503)
                // should be worth retrying.
                assertEquals(status != 404, e.isRetryable(), "status " + status);
            }
        } finally {
            server.stop(0);
        }
        // This runs after server.stop(0), so nothing answers on the port and the client fails to
        // connect; that failure must also count as retryable.
        assertTrue(assertThrows(ApiException.class, () -> client(url, "s").post("/x", Map.of())).isRetryable());
    }
}
