// Stand-in for the Paper API's Inventory: only what the plugin calls.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean useSnapshot);
    List<HumanEntity> getViewers();
}
