package com.sylerex.store.vote;

import com.sylerex.store.FracturedStorePlugin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The /vote menu: one item per vote site. Clicking one closes the menu and sends
 * that site's link as a clickable chat message.
 */
public final class VoteMenu implements Listener {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final FracturedStorePlugin plugin;

    /** Marks the vote menu and keeps the links in slot order. */
    private static final class Holder implements InventoryHolder {
        final List<VoteSettings.Link> links;
        Inventory inv;

        Holder(List<VoteSettings.Link> links) {
            this.links = links;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    public VoteMenu(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        List<VoteSettings.Link> links = plugin.votes().links();
        if (links.isEmpty()) {
            player.sendMessage(LEGACY.deserialize("&cNo vote sites are set up yet."));
            return;
        }
        // A chest holds at most 54 items.
        if (links.size() > 54) links = links.subList(0, 54);
        Holder h = new Holder(links);
        h.inv = Bukkit.createInventory(h, (links.size() + 8) / 9 * 9, LEGACY.deserialize("&6&lVote for us"));
        for (int i = 0; i < links.size(); i++) {
            VoteSettings.Link link = links.get(i);
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(LEGACY.deserialize("&e" + link.name()).decoration(TextDecoration.ITALIC, false));
            // The URL is plain text: a '&' in a query string is not a colour code.
            meta.lore(List.of(Component.text(link.url(), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                    LEGACY.deserialize("&aClick for the link").decoration(TextDecoration.ITALIC, false)));
            item.setItemMeta(meta);
            h.inv.setItem(i, item);
        }
        player.openInventory(h.inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder(false) instanceof Holder h)) return;
        e.setCancelled(true);
        // Raw slots below the number of links are the top inventory's items.
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= h.links.size()) return;
        VoteSettings.Link link = h.links.get(slot);
        HumanEntity who = e.getWhoClicked();
        who.closeInventory();
        who.sendMessage(LEGACY.deserialize("&6[Vote] &fVote on &e" + link.name() + "&f: ")
                .append(Component.text(link.url(), NamedTextColor.AQUA))
                .clickEvent(ClickEvent.openUrl(link.url())));
    }
}
