package com.sylerex.store.command;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.link.LinkFile;

import java.io.IOException;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * {@code /linkserver <url> <key-id> <secret> [server-key]}: saves the link the admin panel shows
 * to link.yml, reloads, and tells whether the store is now ready.
 */
public final class LinkServerCommand implements CommandExecutor, TabCompleter {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final FracturedStorePlugin plugin;

    public LinkServerCommand(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(LEGACY.deserialize("&cUsage: /" + label + " <url> <key-id> <secret> [server-key]"));
            return true;
        }
        try {
            plugin.linkFile().write(new LinkFile.LinkData(args[0], args[1], args[2], args.length > 3 ? args[3] : ""));
        } catch (IOException e) {
            sender.sendMessage(LEGACY.deserialize("&cCould not save link.yml: " + e.getMessage()));
            return true;
        }
        plugin.reload();
        sendLinkState(plugin, sender);
        return true;
    }

    /** Ready with the URL and masked key, or each reason the store is not usable. */
    static void sendLinkState(FracturedStorePlugin plugin, CommandSender sender) {
        if (plugin.isReady()) {
            sender.sendMessage(LEGACY.deserialize("&6[Store] &aLinked: &f" + plugin.storeConfig().apiUrl()
                + " &7(key " + plugin.storeConfig().maskedKeyId() + ")"));
            return;
        }
        sender.sendMessage(LEGACY.deserialize("&6[Store] &cThe store is not configured:"));
        for (String problem : plugin.storeConfig().problems()) {
            sender.sendMessage(LEGACY.deserialize("&c- " + problem));
        }
    }

    /** Nothing is suggested, so a secret typed here is never echoed back. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
