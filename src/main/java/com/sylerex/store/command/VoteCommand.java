/*
 * Handles /vote. A player is handed to the plugin's vote menu. Any other sender, such as the
 * console, gets the configured vote sites as chat lines, each one clickable to open its URL. Tab
 * completion suggests nothing.
 */
package com.sylerex.store.command;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.vote.VoteSettings;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /vote: a player gets the vote menu, the console the list of vote sites.
 */
public final class VoteCommand implements CommandExecutor, TabCompleter {

    /**
     * Turns the ampersand codes in the fixed texts and in site names, such as "&6", into coloured
     * components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final FracturedStorePlugin plugin;

    public VoteCommand(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true on every path means Bukkit never prints the command's usage text.
        if (sender instanceof Player player) {
            plugin.voteMenu().open(player);
            return true;
        }
        List<VoteSettings.Link> links = plugin.votes().links();
        if (links.isEmpty()) {
            sender.sendMessage(LEGACY.deserialize("&cNo vote sites are set up yet."));
            return true;
        }
        sender.sendMessage(LEGACY.deserialize("&6[Vote] &fVote sites:"));
        for (VoteSettings.Link link : links) {
            // The name is parsed for colour codes, but the URL is appended as plain text, so an
            // '&' in a query string survives. The click event sits on the whole line, so clicking
            // the name opens the link too.
            sender.sendMessage(LEGACY.deserialize("&e" + link.name() + "&7: ")
                    .append(Component.text(link.url(), NamedTextColor.AQUA))
                    .clickEvent(ClickEvent.openUrl(link.url())));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null, so Bukkit's default of suggesting player names is
        // suppressed.
        return List.of();
    }
}
