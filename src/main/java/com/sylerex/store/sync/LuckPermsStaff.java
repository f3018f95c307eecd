/*
 * Lists, for each configured LuckPerms group, the players with a live membership and a known name,
 * by calling the LuckPerms API through reflection. When LuckPerms is missing or disabled it
 * returns an empty map. Errors are logged rather than thrown, and the map then holds only the
 * groups finished before the failure. Unlike the rank snapshot, memberships with contexts also
 * count here.
 */
package com.sylerex.store.sync;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class LuckPermsStaff {
    /** A group member: their uuid and name. */
    record Member(UUID uuid, String name) {}

    private LuckPermsStaff() {}

    /**
     * Resolves the members of each configured LuckPerms group by reflection (so the plugin
     * jar needs no compile-time dependency on LuckPerms).
     */
    static Map<String, List<Member>> membersByGroup(List<String> groups, Logger log) {
        // A LinkedHashMap keeps the groups in configured order.
        Map<String, List<Member>> out = new LinkedHashMap<>();
        Plugin lpPlugin = Bukkit.getPluginManager().getPlugin("LuckPerms");
        if (lpPlugin == null || !lpPlugin.isEnabled()) return out;
        try {
            ClassLoader cl = lpPlugin.getClass().getClassLoader();
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", true, cl);
            Object lp = provider.getMethod("get").invoke(null);
            Class<?> lpClass = Class.forName("net.luckperms.api.LuckPerms", true, cl);
            Object users = lpClass.getMethod("getUserManager").invoke(lp);
            Class<?> usersClass = Class.forName("net.luckperms.api.model.user.UserManager", true, cl);
            Class<?> matcherClass = Class.forName("net.luckperms.api.node.matcher.NodeMatcher", true, cl);
            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node", true, cl);
            Method key = matcherClass.getMethod("key", String.class);
            Method search = usersClass.getMethod("searchAll", matcherClass);
            Method lookup = usersClass.getMethod("lookupUsername", UUID.class);
            Method hasExpired = nodeClass.getMethod("hasExpired");
            Method getValue = nodeClass.getMethod("getValue");

            for (String group : groups) {
                List<Member> members = new ArrayList<>();
                // Group membership is a permission node named "group." plus the group name.
                Object matcher = key.invoke(null, "group." + group);
                CompletableFuture<?> future = (CompletableFuture<?>) search.invoke(users, matcher);
                // Each group's search may wait up to 10 seconds.
                Map<?, ?> found = (Map<?, ?>) future.get(10, TimeUnit.SECONDS);
                for (Map.Entry<?, ?> e : found.entrySet()) {
                    boolean live = false;
                    for (Object node : (Collection<?>) e.getValue()) {
                        // One membership that is set true and not expired is enough; contexts are
                        // not checked.
                        if ((Boolean) getValue.invoke(node) && !(Boolean) hasExpired.invoke(node)) {
                            live = true;
                            break;
                        }
                    }
                    if (!live) continue;
                    UUID uuid = (UUID) e.getKey();
                    // The server's cached player name is tried first.
                    String name = Bukkit.getOfflinePlayer(uuid).getName();
                    if (name == null) {
                        // Fall back to LuckPerms' own username lookup when the server has no name.
                        Object looked = ((CompletableFuture<?>) lookup.invoke(users, uuid)).get(3, TimeUnit.SECONDS);
                        name = looked == null ? null : String.valueOf(looked);
                    }
                    // Players whose name cannot be found are left out.
                    if (name == null || name.isBlank()) continue;
                    members.add(new Member(uuid, name));
                }
                // A group with no live named members still gets an empty list.
                out.put(group, members);
            }
        } catch (ReflectiveOperationException | ExecutionException | TimeoutException ex) {
            log.warning("Could not read staff groups from LuckPerms: " + ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns the partial map without logging.
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            log.warning("Could not read staff groups from LuckPerms: " + ex);
        }
        return out;
    }
}
