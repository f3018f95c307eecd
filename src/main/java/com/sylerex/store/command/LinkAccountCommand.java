package com.sylerex.store.command;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.api.ApiException;
import com.sylerex.store.api.StoreApiClient;
import com.sylerex.store.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /linkaccount &lt;code&gt;: binds the player's Minecraft account to a store account
 * with a one-time code from the website.
 */
public final class LinkAccountCommand implements CommandExecutor, TabCompleter {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final FracturedStorePlugin plugin;

    public LinkAccountCommand(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(LEGACY.deserialize("&cOnly players can link an account."));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(LEGACY.deserialize("&cUsage: /" + label + " <code>"));
            return true;
        }
        StoreApiClient api = plugin.apiClient();
        if (api == null) {
            sender.sendMessage(LEGACY.deserialize("&cThe store is not set up yet, so accounts cannot be linked."));
            return true;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", args[0]);
        payload.put("uuid", player.getUniqueId().toString());
        payload.put("name", player.getName());
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String answer;
            try {
                JsonObject reply = api.post("/api/minecraft/link-account", payload);
                answer = "&6[Store] &f" + (reply.has("message") ? reply.get("message").getAsString() : "Your account is linked.");
            } catch (ApiException e) {
                answer = "&cCould not link your account: " + e.getMessage();
            }
            String text = answer;
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(LEGACY.deserialize(text)));
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
