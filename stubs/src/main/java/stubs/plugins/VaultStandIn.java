// Stand-in for the Vault plugin: an Economy service with balances by player name, kept by the `eco` command.
package stubs.plugins;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin named {@code Vault}. Balances are kept in memory by lowercase player name and saved to
 * {@code plugins/Vault/balances.yml} after every change, so a restart keeps them.
 */
public final class VaultStandIn extends JavaPlugin {
    private static final String USAGE = "Usage: /eco give|take|set <player> <amount>";

    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    /** The registered economy: reads the balance of the player's name. */
    private final class Balances implements Economy {
        @Override
        public double getBalance(OfflinePlayer player) {
            String name = player == null ? null : player.getName();
            return name == null ? 0.0 : balances.getOrDefault(name.toLowerCase(Locale.ROOT), 0.0);
        }
    }

    @Override
    public void onEnable() {
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file());
        for (String name : saved.getKeys(false)) balances.put(name.toLowerCase(Locale.ROOT), saved.getDouble(name));
        getServer().getServicesManager().register(Economy.class, new Balances(), this, ServicePriority.Normal);
        getCommand("eco").setExecutor(this::eco);
    }

    /** {@code eco give|take|set <player> <amount>}. */
    private boolean eco(CommandSender sender, Command command, String label, String[] args) {
        double amount = -1;
        if (args.length == 3) {
            try {
                amount = Double.parseDouble(args[2]);
            } catch (NumberFormatException ignored) {
                // stays negative: usage below
            }
        }
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (args.length != 3 || !Double.isFinite(amount) || amount < 0 || !action.matches("give|take|set")) {
            sender.sendMessage(USAGE);
            return true;
        }
        String name = args[1], key = name.toLowerCase(Locale.ROOT);
        double now = balances.getOrDefault(key, 0.0);
        if (action.equals("take") && amount > now) {
            sender.sendMessage(name + " has only " + now);
            return true;
        }
        double next = switch (action) {
            case "give" -> now + amount;
            case "take" -> now - amount;
            default -> amount;
        };
        balances.put(key, next);
        save();
        sender.sendMessage(name + " now has " + next);
        return true;
    }

    private File file() {
        return new File(getDataFolder(), "balances.yml");
    }

    private void save() {
        YamlConfiguration out = new YamlConfiguration();
        balances.forEach(out::set);
        try {
            getDataFolder().mkdirs();
            out.save(file());
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not save balances", e);
        }
    }
}
