package com.sylerex.store.command;

import com.sylerex.store.FracturedStorePlugin;

import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /menu: opens the in-game store browser.
 */
public final class MenuCommand implements CommandExecutor, TabCompleter {

    private final FracturedStorePlugin plugin;

    public MenuCommand(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            plugin.menus().open(player);
        } else {
            sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cThe store menu is for players."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
