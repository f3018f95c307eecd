package com.sylerex.store.menu;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.api.ApiException;
import com.sylerex.store.api.StoreApiClient;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * The in-game store browser (/menu). The catalogue is fetched from the store off
 * the main thread every five minutes; a menu shows the categories, a category its
 * products, and a product click sends that product's link.
 */
public final class MenuManager {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    record Product(String name, String price, String description, Material icon, String url) {}

    record Category(String name, Material icon, List<Product> products) {}

    /**
     * Marks a store menu. It keeps the catalogue it was drawn from, so a refresh
     * while it is open cannot shift the slots; category is null on the category page.
     */
    static final class Holder implements InventoryHolder {
        final List<Category> catalogue;
        final Category category;
        Inventory inv;

        Holder(List<Category> catalogue, Category category) {
            this.catalogue = catalogue;
            this.category = category;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    private final FracturedStorePlugin plugin;
    /** Null until the first successful fetch. */
    private volatile List<Category> catalogue;
    private BukkitTask task;

    public MenuManager(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    /** First refresh after 5 s (100 ticks), then every 5 minutes (6000 ticks). */
    public void start() {
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refresh, 100L, 6000L);
    }

    /** Refreshes the catalogue now, off the main thread. */
    public void reload() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refresh);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof Holder) p.closeInventory();
        }
    }

    private void refresh() {
        StoreApiClient api = plugin.apiClient();
        // Not linked yet: nothing to fetch until a later run.
        if (api == null) return;
        try {
            catalogue = parse(api.post("/api/minecraft/store", Map.of()));
        } catch (ApiException | RuntimeException e) {
            // A malformed reply fails like a failed request: the old catalogue stays.
            plugin.getLogger().warning("Could not load the store catalogue: " + e.getMessage());
        }
    }

    private static List<Category> parse(JsonObject reply) {
        List<Category> out = new ArrayList<>();
        for (JsonElement c : reply.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            List<Product> products = new ArrayList<>();
            for (JsonElement p : category.getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                products.add(new Product(text(product, "name"), text(product, "price"),
                        text(product, "description"), icon(product, Material.PAPER), text(product, "url")));
            }
            out.add(new Category(text(category, "name"), icon(category, Material.CHEST), List.copyOf(products)));
        }
        return List.copyOf(out);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The Material named by the "icon" field, or the fallback when it names none. */
    private static Material icon(JsonObject o, Material fallback) {
        Material m = Material.matchMaterial(text(o, "icon"));
        return m == null || m == Material.AIR ? fallback : m;
    }

    public void open(Player player) {
        List<Category> current = catalogue;
        if (current == null || current.isEmpty()) {
            player.sendMessage(LEGACY.deserialize("&cThe store is not available right now."));
            return;
        }
        show(player, new Holder(current, null));
    }

    private void show(HumanEntity who, Holder h) {
        if (h.category == null) {
            // A chest holds at most 54 items.
            int n = Math.min(h.catalogue.size(), 54);
            h.inv = Bukkit.createInventory(h, (n + 8) / 9 * 9, LEGACY.deserialize("&8Store"));
            for (int i = 0; i < n; i++) {
                Category c = h.catalogue.get(i);
                h.inv.setItem(i, item(c.icon(), "&e" + c.name(),
                        List.of(line("&7" + c.products().size() + " product(s)"), line("&aClick to browse"))));
            }
        } else {
            // Products fill the slots from the start; the last slot holds the back item.
            int n = Math.min(h.category.products().size(), 53);
            h.inv = Bukkit.createInventory(h, (n + 9) / 9 * 9, LEGACY.deserialize("&8Store &7- " + h.category.name()));
            for (int i = 0; i < n; i++) {
                Product p = h.category.products().get(i);
                List<Component> lore = new ArrayList<>();
                lore.add(line("&7Price: &a" + p.price()));
                for (String d : p.description().split("\n")) {
                    if (!d.isBlank()) lore.add(line("&7" + d));
                }
                lore.add(line("&aClick for the link"));
                h.inv.setItem(i, item(p.icon(), "&e" + p.name(), lore));
            }
            h.inv.setItem(h.inv.getSize() - 1, item(Material.ARROW, "&cBack", List.of(line("&7To the categories"))));
        }
        who.openInventory(h.inv);
    }

    /** A click in a store menu (already cancelled by {@link MenuListener}). */
    void handleClick(HumanEntity who, Holder h, int slot) {
        if (h.category == null) {
            if (slot >= 0 && slot < Math.min(h.catalogue.size(), 54)) {
                show(who, new Holder(h.catalogue, h.catalogue.get(slot)));
            }
        } else if (slot == h.inv.getSize() - 1) {
            show(who, new Holder(h.catalogue, null));
        } else if (slot >= 0 && slot < h.category.products().size()) {
            Product p = h.category.products().get(slot);
            who.closeInventory();
            who.sendMessage(LEGACY.deserialize("&6[Store] &fBuy &e" + p.name() + "&f: ")
                    .append(Component.text(p.url(), NamedTextColor.AQUA))
                    .clickEvent(ClickEvent.openUrl(p.url())));
        }
    }

    private static Component line(String text) {
        return LEGACY.deserialize(text).decoration(TextDecoration.ITALIC, false);
    }

    private static ItemStack item(Material material, String name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(line(name));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
