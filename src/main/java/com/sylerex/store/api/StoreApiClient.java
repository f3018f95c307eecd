package com.sylerex.store.api;

import com.sylerex.store.StoreConfig;
import com.sylerex.store.libs.gson.Gson;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;
import com.sylerex.store.libs.gson.JsonParseException;
import com.sylerex.store.libs.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed JSON calls to the store website. Every request is a POST whose body is signed with
 * the server's secret: {@code X-Signature} is the lowercase hex HMAC-SHA256 of
 * {@code "<X-Timestamp>.<body>"}, so the secret itself never leaves the server.
 */
public final class StoreApiClient {

    private static final Gson GSON = new Gson();

    private final StoreConfig config;
    private final Logger logger;
    private final HttpClient http;

    public StoreApiClient(StoreConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.http = HttpClient.newBuilder()
            // Plain HTTP/1.1: a local http:// dev server never sees an h2c upgrade request.
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
            .build();
    }

    /**
     * POSTs the payload as JSON to {@code apiUrl + path} and returns the reply's JSON object
     * ({@code {}} for an empty body). Blocks, so call it off the main thread.
     *
     * @throws ApiException on a non-2xx reply (with the status and the reply's {@code error}),
     *         an unreadable reply, or when the store cannot be reached in time
     */
    public JsonObject post(String path, Map<String, Object> payload) throws ApiException {
        String body = GSON.toJson(payload);
        String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(config.apiUrl() + path))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .header("Content-Type", "application/json")
                .header("X-Key-Id", config.keyId())
                .header("X-Timestamp", timestamp)
                .header("X-Signature", sign(timestamp + "." + body))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        } catch (IllegalArgumentException e) {
            throw new ApiException("Invalid store address " + config.apiUrl() + path + ": " + e.getMessage(), 0, false);
        }

        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            throw new ApiException("The store did not answer within " + config.requestTimeoutSeconds() + "s", 0, true);
        } catch (IOException e) {
            throw new ApiException("Could not reach the store at " + config.apiUrl() + ": " + e, 0, true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("Interrupted while calling the store", 0, true);
        }

        int status = response.statusCode();
        if (config.debug()) logger.info("[debug] POST " + path + " -> " + status);
        JsonObject reply = parse(response.body());
        if (status < 200 || status > 299) {
            JsonElement error = reply == null ? null : reply.get("error");
            String detail = error != null && error.isJsonPrimitive() ? error.getAsString() : null;
            throw new ApiException("Store replied " + status + (detail == null ? "" : ": " + detail),
                status, status == 429 || status >= 500);
        }
        if (reply == null) {
            throw new ApiException("Store replied " + status + " with something other than a JSON object", status, false);
        }
        return reply;
    }

    /** The reply as a JSON object: {@code {}} when empty, null when it is not an object. */
    private static JsonObject parse(String body) {
        if (body == null || body.isBlank()) return new JsonObject();
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is required of every Java runtime.
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }
}
