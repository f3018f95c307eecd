package com.sylerex.store.menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Routes clicks in store menus to the {@link MenuManager} and cancels every
 * click there, in either inventory, so no item can be taken or put in.
 */
public final class MenuListener implements Listener {

    private final MenuManager manager;

    public MenuListener(MenuManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder(false) instanceof MenuManager.Holder h)) return;
        e.setCancelled(true);
        manager.handleClick(e.getWhoClicked(), h, e.getRawSlot());
    }
}
