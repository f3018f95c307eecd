/*
 * Shows a JSON array of store broadcasts. The calling thread only schedules one main-thread task,
 * which walks the array in order. For each entry it sends the message to everyone and, if a title
 * or subtitle is present, shows the title to each online player. Entries that are not objects, or
 * whose message is missing or blank, are skipped along with their titles.
 */
package com.sylerex.store.delivery;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.libs.gson.JsonArray;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Shows the store's broadcasts: each message to every player and the console, and its optional
 * title and subtitle on every online player's screen.
 */
public final class BroadcastDisplay {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private BroadcastDisplay() {}

    /** Called off the main thread; the broadcasts are shown on it, in order. */
    public static void showAll(FracturedStorePlugin plugin, JsonArray broadcasts) {
        // Bukkit calls must run on the main thread. A single task keeps the broadcasts in array
        // order.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (JsonElement element : broadcasts) {
                if (!(element instanceof JsonObject broadcast)) continue;
                String message = text(broadcast, "message");
                if (message == null || message.isBlank()) continue;
                Bukkit.broadcast(LEGACY.deserialize(message));
                String title = text(broadcast, "title");
                String subtitle = text(broadcast, "subtitle");
                // A missing half of the title becomes an empty component, so a subtitle can appear
                // without a title.
                if (title == null && subtitle == null) continue;
                Title shown = Title.title(component(title), component(subtitle));
                for (Player player : Bukkit.getOnlinePlayers()) player.showTitle(shown);
            }
        });
    }

    private static Component component(String legacy) {
        return legacy == null ? Component.empty() : LEGACY.deserialize(legacy);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Any primitive is accepted, so a number such as 5 is shown as "5". Arrays, objects and
        // JSON null give null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
