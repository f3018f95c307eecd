// Stand-in for an item's meta (display name, lore, enchantments, flags): implements the Paper API's ItemMeta.
package stubs.paper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Paper's item meta refuses a null enchantment with an IllegalArgumentException and takes
        // its lowest level from getStartLevel(). This stub does neither check: it uses 1 as the
        // floor, and when the restriction is ignored it stores a null key.
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(ench, level), level);
    }

    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags); }

    @Override
    public String toString() { return "ItemMeta{" + describe().trim() + "}"; }

    /** How the item shows in an inventory listing: {@code "name" [glow] | lore | ...}. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        if (displayName != null) sb.append(" \"").append(Out.oneLine(displayName)).append('"');
        if (!enchants.isEmpty()) sb.append(" [glow]");
        if (lore != null) for (Component l : lore) sb.append(" | ").append(Out.oneLine(l));
        return sb.toString();
    }
}
