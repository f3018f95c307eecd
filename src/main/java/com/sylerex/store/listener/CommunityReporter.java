package com.sylerex.store.listener;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.api.ApiException;
import com.sylerex.store.api.StoreApiClient;
import com.sylerex.store.vote.VoteService;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Receives votes from Votifier and hands them to the vote rewards, and passes votes and kicks on
 * to the store website's community feed when config.yml's community section asks for it.
 */
public final class CommunityReporter implements Listener {

    private static final String PATH = "/api/minecraft/community";

    private final FracturedStorePlugin plugin;

    public CommunityReporter(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the kick listener and, when Votifier is enabled, the vote hook. */
    public void start() {
        PluginManager manager = Bukkit.getPluginManager();
        manager.registerEvents(this, plugin);
        if (!manager.isPluginEnabled("Votifier")) {
            plugin.getLogger().info("Votifier is not installed, so votes are not received.");
            return;
        }
        hookVotifier(manager, manager.getPlugin("Votifier"));
    }

    /**
     * Listens for Votifier's vote event by reflection, through Votifier's own class loader, so the
     * plugin jar needs no compile-time dependency on Votifier.
     */
    private void hookVotifier(PluginManager manager, Plugin votifier) {
        try {
            ClassLoader cl = votifier.getClass().getClassLoader();
            Class<? extends Event> eventClass = Class.forName("com.vexsoftware.votifier.model.VotifierEvent", true, cl)
                .asSubclass(Event.class);
            Method getVote = eventClass.getMethod("getVote");
            Class<?> voteClass = Class.forName("com.vexsoftware.votifier.model.Vote", true, cl);
            Method getUsername = voteClass.getMethod("getUsername");
            Method getServiceName = voteClass.getMethod("getServiceName");
            manager.registerEvent(eventClass, this, EventPriority.MONITOR, (listener, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    Object vote = getVote.invoke(event);
                    onVote((String) getUsername.invoke(vote), (String) getServiceName.invoke(vote));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    plugin.getLogger().warning("Could not read a vote from Votifier: " + e);
                }
            }, plugin);
            plugin.getLogger().info("Receiving votes from Votifier.");
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            plugin.getLogger().warning("Could not hook into Votifier, so votes are not received: " + e);
        }
    }

    private void onVote(String player, String service) {
        if (plugin.votes() != null) plugin.votes().handleVote(player, service);
        // Names VoteService drops are not forwarded either.
        if (player != null && VoteService.NAME.matcher(player).matches() && plugin.storeConfig().forwardVotes()) {
            report("vote", player, "service", service);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        if (!plugin.storeConfig().reportPunishments()) return;
        report("punishment", event.getPlayer().getName(),
            "reason", PlainTextComponentSerializer.plainText().serialize(event.reason()));
    }

    /** Posts {type, player, key: value} to the community feed off the main thread, when linked. */
    private void report(String type, String player, String key, String value) {
        if (!plugin.isReady()) return;
        StoreApiClient api = plugin.apiClient();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", type);
        payload.put("player", player);
        payload.put(key, value);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                api.post(PATH, payload);
            } catch (ApiException e) {
                plugin.getLogger().warning("Could not report the " + type + " of " + player + " to the store: " + e.getMessage());
            }
        });
    }
}
