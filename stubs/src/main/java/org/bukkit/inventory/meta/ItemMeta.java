// Stand-in for the Paper API's ItemMeta: only what the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    Component displayName();
    void displayName(Component displayName);
    boolean hasDisplayName();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean hasLore();
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    boolean hasEnchants();
    void addItemFlags(ItemFlag... itemFlags);
    Set<ItemFlag> getItemFlags();
    ItemMeta clone();
}
