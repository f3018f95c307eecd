// Stand-in for the Paper API's InventoryClickEvent: only what the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clicked;
    private boolean cancelled;

    /**
     * Click type, slot type and inventory action are not modelled here, whereas Bukkit's
     * constructor also takes them.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.clicked = view.getInventory(rawSlot);
        this.whichSlot = clicked == null ? rawSlot : view.convertSlot(rawSlot);
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return clicked; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(whichSlot); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
