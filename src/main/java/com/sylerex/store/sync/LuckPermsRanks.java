/*
 * Builds a list of players who hold the configured LuckPerms groups, each given the group's
 * website role and an expiry, by calling the LuckPerms API through reflection on the plugin's own
 * class loader. It returns null when LuckPerms is missing or disabled, which callers can tell
 * apart from an empty roster. Groups are searched in configured order and a player keeps the role
 * of the first group where they have a live membership. All searches share one 15-second budget.
 * Timeouts, reflection errors and a roster over 5000 players are thrown to the caller.
 */
package com.sylerex.store.sync;

import com.sylerex.store.StoreConfig;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class LuckPermsRanks {
    private LuckPermsRanks() {}

    static List<Map<String, Object>> snapshot(List<StoreConfig.LuckPermsGroup> groups) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("LuckPerms");
        if (plugin == null || !plugin.isEnabled()) return null;
        // The API classes are resolved through LuckPerms' class loader because this plugin is not
        // compiled against them.
        ClassLoader loader = plugin.getClass().getClassLoader();
        Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", true, loader);
        Object lp = provider.getMethod("get").invoke(null);
        Object users = Class.forName("net.luckperms.api.LuckPerms", true, loader).getMethod("getUserManager").invoke(lp);
        Class<?> matcher = Class.forName("net.luckperms.api.node.matcher.NodeMatcher", true, loader);
        Method key = matcher.getMethod("key", String.class);
        Method search = Class.forName("net.luckperms.api.model.user.UserManager", true, loader).getMethod("searchAll", matcher);
        Class<?> node = Class.forName("net.luckperms.api.node.Node", true, loader);
        Method value = node.getMethod("getValue"), expired = node.getMethod("hasExpired"), contexts = node.getMethod("getContexts");
        Method expiry = node.getMethod("getExpiry"), isEmpty = Class.forName("net.luckperms.api.context.ContextSet", true, loader).getMethod("isEmpty");
        Map<UUID, Map<String, Object>> result = new LinkedHashMap<>();
        // The deadline covers the whole snapshot, so each group's search may wait only for the
        // time left.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        for (StoreConfig.LuckPermsGroup group : groups) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new TimeoutException("LuckPerms rank snapshot exceeded 15 seconds");
            Map<?, ?> found = (Map<?, ?>)
                    ((CompletableFuture<?>) search.invoke(users, key.invoke(null, "group." + group.group())))
                    .get(remaining, TimeUnit.NANOSECONDS);
            for (Map.Entry<?, ?> entry : found.entrySet()) {
                UUID uuid = (UUID) entry.getKey();
                // A player already placed by an earlier group keeps that group's role.
                if (result.containsKey(uuid)) continue;
                boolean live = false, permanent = false; Instant latest = null;
                for (Object membership : (Collection<?>) entry.getValue()) {
                    // A membership counts only if it is set true, not expired and has no contexts,
                    // meaning it applies globally.
                    if ((Boolean) value.invoke(membership) && !(Boolean) expired.invoke(membership)
                            && (Boolean) isEmpty.invoke(contexts.invoke(membership))) {
                        live = true;
                        Instant ends = (Instant) expiry.invoke(membership);
                        // Any permanent membership makes the rank permanent; otherwise the latest
                        // end wins, so memberships ending at T1 and a later T2 give T2.
                        if (ends == null) permanent = true;
                        else if (latest == null || ends.isAfter(latest)) latest = ends;
                    }
                }
                if (!live) continue;
                Map<String, Object> rank = new LinkedHashMap<>();
                rank.put("uuid", uuid.toString()); rank.put("rank", group.role());
                // Expiry is given in epoch seconds, or null when permanent.
                rank.put("expiresAt", permanent || latest == null ? null : latest.getEpochSecond());
                result.put(uuid, rank);
                // Throws once the 5001st player is added, discarding the partial roster.
                if (result.size() > 5000) throw new IllegalStateException("Rank roster exceeds 5000 players; preserving previous website ranks");
            }
        }
        return new ArrayList<>(result.values());
    }
}
