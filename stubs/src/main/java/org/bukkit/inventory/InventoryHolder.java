// Stand-in for the Paper API's InventoryHolder: only what the plugin calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
