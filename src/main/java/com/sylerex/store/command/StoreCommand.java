package com.sylerex.store.command;

import com.sylerex.store.FracturedStorePlugin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /store: sends the linked store's web address as a clickable message.
 */
public final class StoreCommand implements CommandExecutor, TabCompleter {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final FracturedStorePlugin plugin;

    public StoreCommand(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.isReady()) {
            sender.sendMessage(LEGACY.deserialize("&cThe store is not set up yet."));
            return true;
        }
        // The store's API and its website share one address.
        String url = plugin.storeConfig().apiUrl();
        sender.sendMessage(LEGACY.deserialize("&6[Store] &fVisit the store: ")
                .append(Component.text(url, NamedTextColor.AQUA))
                .clickEvent(ClickEvent.openUrl(url)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
