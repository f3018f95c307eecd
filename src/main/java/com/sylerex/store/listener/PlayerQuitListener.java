package com.sylerex.store.listener;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.sync.SyncService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * On quit: keeps the player's last stats for the next website sync, while the player object is
 * still valid, and tells the sync the roster changed.
 */
public final class PlayerQuitListener implements Listener {

    private final FracturedStorePlugin plugin;

    public PlayerQuitListener(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        SyncService sync = plugin.syncService();
        if (sync == null) return;
        sync.captureQuit(event.getPlayer());
        sync.rosterChanged();
    }
}
