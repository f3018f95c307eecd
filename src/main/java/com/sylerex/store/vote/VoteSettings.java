/*
 * Holds the vote configuration as an immutable record, built either from the votes config section
 * or from JSON stored in the shared database, with defaults filling gaps. Both builders clamp
 * expireDays to at least 0 and maxQueue to 1..1000, and copy every list into an unmodifiable one.
 * toJson is the form VoteService publishes and compares to detect changes.
 */
package com.sylerex.store.vote;

import com.sylerex.store.libs.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public record VoteSettings(boolean broadcastEnabled, String broadcastMessage,
        boolean rewardsEnabled, List<String> commands, String messageOnline, String messageQueued,
        int expireDays, int maxQueue,
        List<Link> links, List<String> claimServers, List<String> requiresPlugins,
        List<String> keyCommands, List<String> keyRequiresPlugins) {

    public record Link(String name, String url) {}

    private static final Gson GSON = new Gson();

    public static VoteSettings defaults() {
        // By default rewards give one economy command, no key commands are set, and key rewards
        // require one named plugin.
        return new VoteSettings(true,
                "&6[Vote] &e{player} &7voted on &f{service}&7! Vote too with &e/vote",
                true, List.of("eco give {player} 500"),
                "&aThanks for voting on &f{service}&a! Your reward has been given.",
                "&aWelcome back! You received &f{count} &avote reward(s) you earned while away.",
                30, 50, List.of(), List.of(), List.of(),
                List.of(), List.of("ExcellentCrates"));
    }

    public static VoteSettings fromConfig(ConfigurationSection cfg) {
        VoteSettings d = defaults();
        if (cfg == null) return d;
        List<Link> links = new ArrayList<>();
        // Each link needs a string name and a URL starting with "http". Other entries are skipped
        // silently.
        for (Map<?, ?> raw : cfg.getMapList("links")) {
            Object name = raw.get("name");
            Object url = raw.get("url");
            if (name instanceof String n && url instanceof String u && u.startsWith("http"))
                links.add(new Link(n, u));
        }
        return new VoteSettings(
                cfg.getBoolean("broadcast.enabled", d.broadcastEnabled),
                cfg.getString("broadcast.message", d.broadcastMessage),
                cfg.getBoolean("rewards.enabled", d.rewardsEnabled),
                List.copyOf(cfg.contains("rewards.commands")
                        ? cfg.getStringList("rewards.commands") : d.commands),
                cfg.getString("rewards.message-online", d.messageOnline),
                cfg.getString("rewards.message-queued", d.messageQueued),
                Math.max(0, cfg.getInt("rewards.expire-days", d.expireDays)),
                Math.min(1000, Math.max(1, cfg.getInt("rewards.max-queue", d.maxQueue))),
                List.copyOf(links), List.copyOf(cfg.getStringList("rewards.claim-servers")),
                List.copyOf(cfg.getStringList("rewards.requires-plugins")),
                List.copyOf(cfg.getStringList("rewards.key-commands")),
                List.copyOf(cfg.contains("rewards.key-requires-plugins")
                        ? cfg.getStringList("rewards.key-requires-plugins") : d.keyRequiresPlugins));
    }

    public String toJson() { return GSON.toJson(this); }

    /**
     * Returns null for malformed JSON or a JSON null. Missing strings become the default broadcast
     * or empty messages, a maxQueue of 0 takes the default 50, and a missing keyRequiresPlugins
     * list keeps the default.
     */
    public static VoteSettings fromJson(String json) {
        try {
            VoteSettings s = GSON.fromJson(json, VoteSettings.class);
            if (s == null) return null;
            VoteSettings d = defaults();
            return new VoteSettings(s.broadcastEnabled,
                    s.broadcastMessage == null ? d.broadcastMessage : s.broadcastMessage,
                    s.rewardsEnabled, s.commands == null ? List.of() : List.copyOf(s.commands),
                    s.messageOnline == null ? "" : s.messageOnline,
                    s.messageQueued == null ? "" : s.messageQueued,
                    Math.max(0, s.expireDays),
                    Math.min(1000, Math.max(1, s.maxQueue == 0 ? d.maxQueue : s.maxQueue)),
                    s.links == null ? List.of() : List.copyOf(s.links),
                    s.claimServers == null ? List.of() : List.copyOf(s.claimServers),
                    s.requiresPlugins == null ? List.of() : List.copyOf(s.requiresPlugins),
                    s.keyCommands == null ? List.of() : List.copyOf(s.keyCommands),
                    s.keyRequiresPlugins == null ? d.keyRequiresPlugins : List.copyOf(s.keyRequiresPlugins));
        } catch (RuntimeException e) {
            // Callers treat null as "no usable remote settings" and keep or publish their own.
            return null;
        }
    }
}
