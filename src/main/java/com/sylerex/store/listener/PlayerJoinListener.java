package com.sylerex.store.listener;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.sync.SyncService;
import com.sylerex.store.vote.VoteService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * On join: polls at once so a purchase parked for this player is delivered as they arrive,
 * tells the website sync the roster changed, and hands the player their queued vote rewards.
 */
public final class PlayerJoinListener implements Listener {

    private final FracturedStorePlugin plugin;

    public PlayerJoinListener(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (plugin.isReady()) plugin.deliveryService().pollNow();
        SyncService sync = plugin.syncService();
        if (sync != null) sync.rosterChanged();
        VoteService votes = plugin.votes();
        if (votes != null) votes.onJoin(event.getPlayer());
    }
}
