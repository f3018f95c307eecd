package com.sylerex.store.delivery;

import com.sylerex.store.libs.gson.JsonArray;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One purchase to deliver, as the store sends it in a poll reply: who gets it and the console
 * commands to run, each after an optional delay.
 */
public record DeliveryJob(String id, String username, String productName, String orderReference,
                          boolean requiresOnline, List<Step> steps) {

    /** One console command, run {@code delaySeconds} after the previous one. */
    public record Step(String command, int delaySeconds) {}

    /**
     * Reads a job of the store contract. Returns null when the element is not an object or has no
     * id or username; command entries without a string command are skipped.
     */
    public static DeliveryJob from(JsonElement element) {
        if (!(element instanceof JsonObject job)) return null;
        String id = text(job, "id");
        String username = text(job, "username");
        if (id == null || id.isBlank() || username == null || username.isBlank()) return null;

        List<Step> steps = new ArrayList<>();
        if (job.get("commands") instanceof JsonArray commands) {
            for (JsonElement entry : commands) {
                if (!(entry instanceof JsonObject step) || text(step, "command") == null) continue;
                JsonElement delay = step.get("delaySeconds");
                boolean number = delay != null && delay.isJsonPrimitive() && delay.getAsJsonPrimitive().isNumber();
                steps.add(new Step(text(step, "command"), number ? Math.max(0, delay.getAsInt()) : 0));
            }
        }
        String product = text(job, "productName");
        String order = text(job, "orderReference");
        JsonElement online = job.get("requireOnline");
        // Only an explicit false lets a job run while its player is away.
        boolean requiresOnline = online == null || !online.isJsonPrimitive()
            || !online.getAsJsonPrimitive().isBoolean() || online.getAsBoolean();
        return new DeliveryJob(id, username, product == null ? "a purchase" : product,
            order == null ? "-" : order, requiresOnline, List.copyOf(steps));
    }

    /** The value when it is a JSON string, otherwise null. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }
}
