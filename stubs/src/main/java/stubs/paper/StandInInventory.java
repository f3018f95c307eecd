// Stand-in for a chest-like inventory and an open window on it: implement the Paper API's Inventory and InventoryView.
package stubs.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title == null ? Component.text("Chest") : title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override public void clear() { java.util.Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * useSnapshot is ignored, so the same holder comes back either way. In Paper it decides
     * whether a block holder is read from a fresh snapshot.
     */
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    record View(Inventory top, Inventory bottom, HumanEntity player, Component title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }

        /** The printed form: a header line, then one line per non-empty slot of the top inventory. */
        String render() {
            StringBuilder sb = new StringBuilder("[inventory of ").append(player.getName()).append("] ").append(Out.oneLine(title));
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack it = top.getItem(i);
                if (it == null || it.getType().isAir()) continue;
                sb.append("\n  ").append(i).append(": ").append(it.getType());
                if (it.getItemMeta() instanceof StandInItemMeta m) sb.append(m.describe());
            }
            return sb.toString();
        }
    }
}
