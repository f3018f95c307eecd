/*
 * Runs network-wide bans and warnings for a Bukkit server by writing them to a shared ModStore
 * database and enforcing them locally. start builds the store (SQLite in moderation.db, or MySQL
 * from the votes storage settings) and initialises it on an async task. It then schedules a
 * 30-second heartbeat that refreshes the known server list and a 3-second poll that kicks banned
 * players and delivers warnings. Until init succeeds the store field stays null, and every entry
 * point checks it first. Commands parse their arguments into a Pending record; choose either
 * applies it at once with a scope string ("*", one id, or comma-joined ids) or opens a chest
 * picker whose ScopeHolder keeps the selection until Confirm. apply writes to the store off the
 * main thread and returns to the main thread for messages, kicks and staff notices.
 */
package com.sylerex.store.mod;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.link.LinkFile;

import java.io.File;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Network-wide moderation: /ban, /tempban, /warn and /unban, stored in the
 * moderation database so one punishment can cover several servers.
 *
 *   /ban <player> [time] [reason] [-all | -here | -server=<id>]
 *   /tempban <player> <time> [reason] [-all | -here | -server=<id>]
 *   /warn <player> <message> [-all | -here | -server=<id>]
 *   /unban <player>                 (lifts every active network ban)
 *
 * With no scope flag a player gets a picker to choose the servers; the console
 * applies the punishment to this server. Bans made by any other plugin are left
 * to their own plugin's unban command.
 */
public final class ModerationService implements Listener {

    /**
     * Every player-facing text passes through this serializer, so messages, titles and the
     * configurable ban screen all use & colour codes.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /** "20m", "12h", "3d", "2w", "1mo", "1y"... */
    private static final Pattern DURATION = Pattern.compile("(?i)(\\d{1,4})(s|m|min|h|d|w|mo|y)");
    /**
     * Bare digits with no unit; only /tempban accepts these, and they count as days.
     */
    private static final Pattern BARE = Pattern.compile("\\d{1,4}");
    /**
     * onServerLoad claims these labels in the command map; "pardon" has no case of its own in
     * onCommand and falls through to unban.
     */
    private static final String[] LABELS = {"ban", "tempban", "warn", "unban", "pardon"};

    private final FracturedStorePlugin plugin;
    /**
     * Written by the async init task and by stop, and read from the main thread and from async
     * timers. Readers copy it into a local first so a concurrent stop cannot turn it null halfway
     * through a call.
     */
    private volatile ModStore store;

    private enum Kind {
        BAN,
        WARN
    }

    /**
     * expiresAt is an absolute epoch-millisecond time, with 0 meaning permanent; warnings always
     * carry 0. by is the sender's name, so the console shows up under its own sender name.
     */
    private record Pending(Kind kind, String targetName, String text, long expiresAt, String by) {}

    /**
     * Replaced as a whole list on each refresh and never changed in place, so tab completion and
     * the picker can read it without locking.
     */
    private volatile List<String> knownServers = List.of();
    /**
     * Holds only the two repeating timers so stop can cancel them; the one-shot init task is not
     * tracked.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Map<UUID, Pending> awaiting = new HashMap<>();
    private boolean enabled;
    private String serverId = "server";

    public ModerationService(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Calls stop first, so a reload does not leave duplicate timers running or an old store open.
     */
    public void start() {
        stop();
        ConfigurationSection mod = plugin.getConfig().getConfigurationSection("moderation");
        // A missing moderation section counts as enabled, so moderation is on by default.
        this.enabled = mod == null || mod.getBoolean("enabled", true);
        if (!enabled) {
            plugin.getLogger().info("Network moderation is disabled (moderation.enabled: false).");
            return;
        }
        this.serverId = resolveServerId(mod);
        ModStore opened = open();
        // The database is set up off the main thread; the store is only used once it is ready.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                opened.init();
                // The heartbeat runs before the server list is read, so this server already
                // appears in its own list.
                opened.heartbeat(serverId);
                // The store is published only after init succeeds; on failure it stays null and
                // commands answer "not ready".
                this.store = opened;
                this.knownServers = opened.servers(120_000L);
                plugin.getLogger().info("Network moderation ready as '" + serverId + "' (/ban /tempban /warn /unban).");
            } catch (SQLException e) {
                plugin.getLogger().warning("Network moderation could not start (" + e.getMessage()
                        + "); /ban and /warn will not work.");
                opened.close();
            }
        });
        // 600 ticks is 30 seconds at 20 ticks per second, and the first beat also waits 30
        // seconds.
        tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::heartbeat, 600L, 600L));
        // Warnings and ban enforcement are polled every 3 seconds.
        tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::poll, 100L, 60L));
    }


    public void stop() {
        for (BukkitTask t : tasks) t.cancel();
        tasks.clear();
        ModStore old = store;
        store = null;
        // The field is cleared before close, so a timer that reads it afterwards sees null and
        // skips.
        if (old != null) old.close();
    }

    /**
     * The id comes from the first source that is set: config server-id, then the frs.id system
     * property, then the link file's server key, then the port, for example "server-25565". It is
     * lowercased so it compares the same way as flags from takeScope, which are also lowercased.
     */
    private String resolveServerId(ConfigurationSection mod) {
        String cfg = mod == null ? "" : mod.getString("server-id", "");
        if (cfg != null && !cfg.isBlank()) return cfg.trim().toLowerCase(Locale.ROOT);
        String prop = System.getProperty("frs.id");
        if (prop != null && !prop.isBlank()) return prop.trim().toLowerCase(Locale.ROOT);
        // Reuse the server key from the store link so moderation needs no setup.
        LinkFile.LinkData link = plugin.linkFile().read();
        if (link != null && !link.serverKey().isBlank()) return link.serverKey().toLowerCase(Locale.ROOT);
        return "server-" + Bukkit.getPort();
    }

    private ModStore open() {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("votes");
        // A missing votes section or storage.type means SQLite.
        String type = cfg == null ? "sqlite" : cfg.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        // MySQL from the votes storage settings when configured; otherwise
        // everything stays in moderation.db.
        if (type.equals("mysql")) {
            ConfigurationSection m = cfg.getConfigurationSection("storage.mysql");
            // If MySQL is chosen but storage.mysql is missing, this falls through to the SQLite
            // file.
            if (m != null) return ModStore.mysql(
                    m.getString("host", "localhost"), m.getInt("port", 3306),
                    m.getString("database", "fractured"), m.getString("user", "root"),
                    m.getString("password", ""), m.getBoolean("use-ssl", false));
        }
        return ModStore.sqlite(new File(plugin.getDataFolder(), "moderation.db"));
    }

    private void heartbeat() {
        ModStore s = store;
        if (s == null) return;
        try {
            s.heartbeat(serverId);
            this.knownServers = s.servers(120_000L);
        } catch (SQLException e) {
            plugin.getLogger().fine("Moderation heartbeat failed: " + e.getMessage());
        }
    }

    /** Delivers queued warnings and kicks anyone caught by a fresh ban. */
    private void poll() {
        ModStore s = store;
        if (s == null) return;
        Map<String, UUID> online = new HashMap<>();
        // Keyed by key(name), so a name typed with a leading '.' and the plain name map to the
        // same player.
        for (Player p : Bukkit.getOnlinePlayers()) online.put(key(p.getName()), p.getUniqueId());
        // With nobody online there is nothing to kick or deliver, so the database is not queried.
        if (online.isEmpty()) return; // a fresh join after a ban is caught by PreLogin
        try {
            // Bans scoped to other servers can come back too, so each one is filtered through
            // covers with this server's id.
            for (ModStore.Ban b : s.activeBans(online.keySet())) {
                if (!b.covers(serverId)) continue;
                UUID id = online.get(key(b.name()));
                // Kicks must run on the main thread. The player is looked up again by UUID because
                // they may have left since the poll read the online list.
                if (id != null) Bukkit.getScheduler().runTask(plugin, () -> {
                    Player player = Bukkit.getPlayer(id);
                    if (player != null) player.kick(banScreen(b));
                });
            }
            // The cutoff passed to the store is now minus 30 days (30 × 86,400,000 = 2,592,000,000
            // ms). Each returned warning is delivered on the main thread.
            for (ModStore.Warn w : s.claimWarns(online.keySet(), serverId, System.currentTimeMillis() - 30L * 86_400_000L)) {
                UUID id = online.get(key(w.name()));
                if (id != null) Bukkit.getScheduler().runTask(plugin, () -> deliver(Bukkit.getPlayer(id), w));
            }
        } catch (SQLException e) {
            plugin.getLogger().fine("Moderation poll failed: " + e.getMessage());
        }
    }

    private void deliver(Player p, ModStore.Warn w) {
        // Null when the player logged out between the poll and this main-thread task.
        if (p == null) return;
        String line = "&8&m                                        ";
        p.sendMessage(LEGACY.deserialize(line));
        p.sendMessage(LEGACY.deserialize("&c&l\u26A0 WARNING &7from &f" + w.by()));
        p.sendMessage(LEGACY.deserialize("&e" + w.message()));
        p.sendMessage(LEGACY.deserialize("&7Keep breaking the rules and you will be banned."));
        p.sendMessage(LEGACY.deserialize(line));
        p.showTitle(Title.title(LEGACY.deserialize("&c&l\u26A0 WARNING"),
                LEGACY.deserialize("&e" + trim(w.message(), 60))));
        p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.2f);
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        // This event fires off the main thread, so the database lookup here does not stall the
        // server.
        ModStore s = store;
        if (s == null) return;
        try {
            // Only this player's key is queried, and the first ban that covers this server decides
            // the kick.
            for (ModStore.Ban b : s.activeBans(List.of(key(e.getName())))) {
                if (b.covers(serverId)) {
                    e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen(b));
                    return;
                }
            }
        } catch (SQLException ex) {
            // On a database error the login is let through.
            plugin.getLogger().warning("Ban check failed for " + e.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Fills the placeholders {scope}, {reason}, {by}, {expires} and {appeal} in each configured
     * line. {expires} becomes "never" for a permanent ban; otherwise it is the expiry instant
     * formatted as year-month-day hour:minute in UTC.
     */
    private Component banScreen(ModStore.Ban b) {
        List<String> lines = plugin.getConfig().getStringList("moderation.ban-screen");
        // Used when moderation.ban-screen is missing or empty.
        if (lines.isEmpty()) lines = List.of(
                "&c&lYou are banned", "",
                "&7Banned from: &f{scope}",
                "&7Reason: &f{reason}",
                "&7By: &f{by}",
                "&7Expires: &f{expires}", "",
                "&7Appeal at &b{appeal}");
        String appeal = plugin.getConfig().getString("moderation.appeal-url", "appeals.example");
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            // Lines are joined with newlines, so the kick screen shows them as separate rows.
            if (sb.length() > 0) sb.append('\n');
            sb.append(l.replace("{scope}", scopeLabel(b.scope()))
                    .replace("{reason}", b.reason())
                    .replace("{by}", b.by())
                    .replace("{expires}", b.permanent() ? "never"
                            : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
                            .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(b.expiresAt())))
                    .replace("{appeal}", appeal));
        }
        return LEGACY.deserialize(sb.toString());
    }

    /**
     * Takes over the moderation labels from any other plugin that registered
     * them, so these commands are handled by FracturedStore.
     */
    @EventHandler
    public void onServerLoad(ServerLoadEvent e) {
        if (!enabled) return;
        Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
        boolean changed = false;
        for (String label : LABELS) {
            PluginCommand command = plugin.getCommand(label); // declared in plugin.yml
            if (command == null) continue;
            Command now = known.get(label);
            // Already our command, so there is nothing to replace.
            if (now == command) continue;
            plugin.getLogger().info("/" + label + " was provided by "
                    + (now == null ? "nothing" : now.getClass().getName())
                    + "; FracturedStore now handles it.");
            // Only the bare label is overwritten in the live map; another plugin's namespaced
            // entries such as "plugin:ban" are left in place.
            known.put(label, command);
            changed = true;
        }
        // Command trees are sent once at join; refresh the ones already here.
        if (changed) {
            try {
                // Called through reflection so the code still compiles and runs where the method
                // is absent.
                Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
            } catch (ReflectiveOperationException ignored) {
                // syncCommands is not available on every server implementation.
            }
            // Resends the command tree, so players already online see the new commands in their
            // client.
            for (Player p : Bukkit.getOnlinePlayers()) p.updateCommands();
        }
    }

    public Commands commands() {
        return new Commands();
    }

    /**
     * A non-static inner class, so it shares the service's store, enabled flag and server list.
     */
    public final class Commands implements CommandExecutor, TabCompleter {
    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] a) {
        // Also catches the window after start while the async init is still running.
        if (!enabled || store == null) {
            s.sendMessage(LEGACY.deserialize("&cNetwork moderation is not ready on this server."));
            return true;
        }
        String name = cmd.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            // Switches on the command's registered name rather than the typed label, so aliases
            // reach the same handler.
            case "ban", "tempban" -> ban(s, name.equals("tempban"), a);
            case "warn" -> warn(s, a);
            default -> unban(s, a);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] a) {
        List<String> out = new ArrayList<>();
        String name = cmd.getName().toLowerCase(Locale.ROOT);
        // The last argument is the word being typed; every suggestion is matched against it as a
        // case-insensitive prefix.
        String pre = a[a.length - 1].toLowerCase(Locale.ROOT);
        if (a.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
            // Offline players matching what is typed are suggested too, up to 400 names in
            // total; the filter below still caps what the client is sent.
            for (OfflinePlayer o : Bukkit.getOfflinePlayers()) {
                // The 400 cap also bounds the loop over a possibly very large offline-player list.
                if (out.size() >= 400) break;
                if (o.getName() != null && o.getName().toLowerCase(Locale.ROOT).startsWith(pre)) out.add(o.getName());
            }
        } else if (!name.equals("unban") && !name.equals("pardon")) {
            // Time presets are offered only in the second position, and not for /warn, which takes
            // no time.
            if (!name.equals("warn") && (a.length == 2)) {
                out.addAll(List.of("perm", "1h", "1d", "3d", "7d", "14d", "30d", "90d"));
            }
            out.addAll(List.of("-all", "-here"));
            for (String sv : knownServers) out.add("-server=" + sv);
        }
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(pre));
        // At most 60 suggestions go back to the client.
        return out.size() > 60 ? out.subList(0, 60) : out;
    }
    }

    // ---- scope ----

    /** -all, -here, -server=<id> anywhere in the args. Null means not given. */
    private String takeScope(List<String> args) {
        // Flags are taken from any position and removed from the list. If several are given, the
        // last one wins; for example "Steve -here 7d -all" yields "*" and leaves [Steve, 7d].
        String scope = null;
        Iterator<String> it = args.iterator();
        while (it.hasNext()) {
            String t = it.next();
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("-all") || lower.equals("-network")) {
                scope = "*";
                it.remove();
            } else if (lower.equals("-here")) {
                scope = serverId;
                it.remove();
            } else if (lower.startsWith("-server=")) {
                // 8 is the length of "-server=". The id is lowercased, and "a,b" passes through
                // unchanged as a multi-server scope in the same form the picker writes.
                scope = lower.substring(8).replace(" ", "");
                it.remove();
            }
        }
        return scope;
    }

    // ---- /ban ----

    private void ban(CommandSender s, boolean temp, String[] a) {
        if (!s.hasPermission("fracturedstore.mod.ban")) {
            s.sendMessage(LEGACY.deserialize("&cYou do not have permission to ban."));
            return;
        }
        // A mutable copy is needed because takeScope and the parsing below remove entries from it.
        List<String> args = new ArrayList<>(List.of(a));
        String scope = takeScope(args);
        if (args.isEmpty()) {
            s.sendMessage(LEGACY.deserialize("&cUsage: /" + (temp ? "tempban <player> <time>" : "ban <player> [time]")
                    + " [reason] &7[-all | -here | -server=<id>]"));
            return;
        }
        String target = args.remove(0);
        long expires = 0;

        // The word after the target is tried as a duration. For /ban a bare number is not one, so
        // "/ban Steve 7 spam" gives the reason "7 spam", while "/tempban Steve 7 spam" bans for 7
        // days.
        if (!args.isEmpty()) {
            long ms = parseDuration(args.get(0), temp);
            if (ms > 0) {
                // A zero-length duration such as "0d" returns 0 and is not consumed, so for /ban
                // it becomes part of the reason.
                expires = System.currentTimeMillis() + ms;
                args.remove(0);
            } else if (args.get(0).equalsIgnoreCase("perm") || args.get(0).equalsIgnoreCase("permanent")) {
                args.remove(0);
                if (temp) {
                    s.sendMessage(LEGACY.deserialize("&c/tempban needs a time like 7d. Use /ban for a permanent ban."));
                    return;
                }
            }
        }
        if (temp && expires == 0) {
            s.sendMessage(LEGACY.deserialize("&c/tempban needs a time like 30m, 12h, 7d or 2w."));
            return;
        }
        // The reason is cut to 300 characters; the default applies only when nothing is left after
        // the target, the time and the flags.
        String reason = args.isEmpty()
                ? plugin.getConfig().getString("moderation.default-ban-reason", "Breaking the rules")
                : String.join(" ", args);
        choose(s, new Pending(Kind.BAN, target, trim(reason, 300), expires, s.getName()), scope);
    }

    // ---- /warn ----

    private void warn(CommandSender s, String[] a) {
        if (!s.hasPermission("fracturedstore.mod.warn")) {
            s.sendMessage(LEGACY.deserialize("&cYou do not have permission to warn."));
            return;
        }
        List<String> args = new ArrayList<>(List.of(a));
        String scope = takeScope(args);
        // Needs the target plus at least one word of warning text after the flags are removed.
        if (args.size() < 2) {
            s.sendMessage(LEGACY.deserialize("&cUsage: /warn <player> <warning> &7[-all | -here | -server=<id>]"));
            return;
        }
        String target = args.remove(0);
        choose(s, new Pending(Kind.WARN, target, trim(String.join(" ", args), 500), 0, s.getName()), scope);
    }

    // ---- /unban ----

    private void unban(CommandSender s, String[] a) {
        if (!s.hasPermission("fracturedstore.mod.unban")) {
            s.sendMessage(LEGACY.deserialize("&cYou do not have permission to unban."));
            return;
        }
        if (a.length < 1) {
            s.sendMessage(LEGACY.deserialize("&cUsage: /unban <player>"));
            return;
        }
        // Only the first argument is read; there is no scope, so every active network ban for the
        // key is lifted.
        String target = a[0];
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // n is the number of bans the store reports as lifted, and the reply is sent back
                // on the main thread.
                int n = store.unban(key(target), s.getName());
                Bukkit.getScheduler().runTask(plugin, () -> s.sendMessage(LEGACY.deserialize(n > 0
                        ? "&aUnbanned &f" + target + " &aeverywhere (" + n + " ban" + (n == 1 ? "" : "s") + " lifted)."
                        : "&e" + target + " has no active network ban here. (Bans made with other plugins are lifted with their own command.)")));
            } catch (SQLException e) {
                Bukkit.getScheduler().runTask(plugin, () -> s.sendMessage(LEGACY.deserialize("&cDatabase error: " + e.getMessage())));
            }
        });
    }

    /**
     * Parses a duration like "30m" or "2w" into milliseconds; a bare number
     * counts as days when allowed. Seconds are rounded up to at least a minute.
     * Returns 0 when the text is not a duration.
     */
    private long parseDuration(String raw, boolean bareIsDays) {
        // Examples: "20s" gives max(60,000, 20,000) = 60,000; "2w" gives 2 × 7 × 86,400,000 =
        // 1,209,600,000; "3" with bareIsDays gives 259,200,000. Four digits at most keeps even
        // "9999y" far below the long limit.
        Matcher m = DURATION.matcher(raw);
        long n;
        String unit;
        if (m.matches()) {
            n = Long.parseLong(m.group(1));
            unit = m.group(2).toLowerCase(Locale.ROOT);
        } else {
            if (!bareIsDays || !BARE.matcher(raw).matches()) return 0;
            n = Long.parseLong(raw);
            unit = "d";
        }
        return switch (unit) {
            case "s" -> Math.max(60_000L, n * 1000L);
            case "m", "min" -> n * 60_000L;
            case "h" -> n * 3_600_000L;
            case "w" -> n * 7L * 86_400_000L;
            case "mo" -> n * 30L * 86_400_000L;
            case "y" -> n * 365L * 86_400_000L;
            // Reached only by "d", the one unit not listed above.
            default -> n * 86_400_000L;
        };
    }

    // ---- scope picker ----

    /** A punishment step finished; apply it now or ask where first. */
    private void choose(CommandSender s, Pending p, String scope) {
        // An explicit flag skips the picker for players too.
        if (scope != null) {
            apply(s, p, scope);
            return;
        }
        if (!(s instanceof Player player)) {
            // The console gets no GUI: omitting the flag means this server.
            apply(s, p, serverId);
            return;
        }
        // The server list is copied and the picker is opened back on the main thread, because
        // inventories may only be opened there.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> servers = new ArrayList<>(knownServers);
            // This server always gets a tile, even before its own heartbeat has shown up in the
            // list.
            if (!servers.contains(serverId)) servers.add(serverId);
            Bukkit.getScheduler().runTask(plugin, () -> openScopeGui(player, p, servers));
        });
    }

    /**
     * Marks picker inventories so the click and close events can recognise them and reach this
     * state. The selection keeps click order, so the joined scope lists servers in that order.
     * done stops the close handler from reporting a cancel after Confirm, Network or Cancel has
     * already run.
     */
    private static final class ScopeHolder implements InventoryHolder {
        final Pending pending;
        final List<String> servers;
        final Set<String> selected = new LinkedHashSet<>();
        boolean done;
        Inventory inv;

        ScopeHolder(Pending pending, List<String> servers) {
            this.pending = pending;
            this.servers = servers;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /**
     * The inner seven slots of the second and third rows of a 36-slot chest, so at most 14 server
     * tiles.
     */
    private static final int[] SERVER_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};

    private void openScopeGui(Player p, Pending pending, List<String> servers) {
        // Servers beyond the 14 slots get no tile and cannot be toggled.
        ScopeHolder h = new ScopeHolder(pending, servers.size() > SERVER_SLOTS.length
                ? servers.subList(0, SERVER_SLOTS.length) : servers);
        // Preselects the current server, so Confirm with no clicks applies only here.
        h.selected.add(serverId); // default: the server they are standing on
        h.inv = Bukkit.createInventory(h, 36, LEGACY.deserialize(
                (pending.kind() == Kind.BAN ? "&c&lBan " : "&6&lWarn ") + "&8- &0choose where"));
        render(h);
        p.openInventory(h.inv);
    }

    /**
     * Item text is italic by default, so italics are switched off. The glow comes from a hidden
     * enchantment.
     */
    private ItemStack icon(Material m, String name, List<String> lore, boolean glow) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(LEGACY.deserialize(name).decoration(TextDecoration.ITALIC, false));
        List<Component> l = new ArrayList<>();
        for (String s : lore) l.add(LEGACY.deserialize(s).decoration(TextDecoration.ITALIC, false));
        meta.lore(l);
        if (glow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Redraws the whole chest after every toggle: glass filler, network button at 4, server tiles,
     * Cancel at 27 and Confirm at 31.
     */
    private void render(ScopeHolder h) {
        Inventory inv = h.inv;
        inv.clear();
        ItemStack pane = icon(Material.GRAY_STAINED_GLASS_PANE, " ", List.of(), false);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane);

        Pending p = h.pending;
        String what = p.kind() == Kind.BAN
                ? "Ban &c" + p.targetName() + " &7(" + reasonLine(p) + ")"
                : "Warn &e" + p.targetName() + " &7(" + trim(p.text(), 50) + ")";
        inv.setItem(4, icon(Material.NETHER_STAR, "&b&lEntire network",
                List.of("&7" + what, "", "&aClick to apply on EVERY server"), false));

        for (int i = 0; i < h.servers.size(); i++) {
            String sv = h.servers.get(i);
            boolean on = h.selected.contains(sv);
            inv.setItem(SERVER_SLOTS[i], icon(on ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                    (on ? "&a" : "&7") + sv + (sv.equals(serverId) ? " &8(this server)" : ""),
                    List.of(on ? "&aSelected" : "&7Not selected", "&eClick to toggle"), on));
        }

        inv.setItem(31, icon(Material.EMERALD, "&a&lConfirm",
                List.of("&7Apply on: &f" + (h.selected.isEmpty() ? "nothing selected" : String.join(", ", h.selected))),
                !h.selected.isEmpty()));
        inv.setItem(27, icon(Material.BARRIER, "&cCancel", List.of(), false));
    }

    private String reasonLine(Pending p) {
        return trim(p.text(), 40) + (p.expiresAt() > 0 ? ", " + remaining(p.expiresAt()) : ", permanent");
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder(false) instanceof ScopeHolder h)) return;
        // Every click in a picker is cancelled, including clicks in the player's own inventory
        // below, so no item can move in or out.
        e.setCancelled(true);
        // Only clicks in the chest itself act; raw slots 0–35 are the chest.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        int slot = e.getRawSlot();
        if (slot == 4) {
            // The network button applies "*" whatever tiles are selected.
            finish(p, h, "*");
        } else if (slot == 27) {
            h.done = true;
            p.closeInventory();
            p.sendMessage(LEGACY.deserialize("&7Cancelled."));
        } else if (slot == 31) {
            if (h.selected.isEmpty()) return;
            // Joined with bare commas to form the stored scope; scopeLabel adds the spaces for
            // display.
            finish(p, h, String.join(",", h.selected));
        } else {
            for (int i = 0; i < h.servers.size(); i++) {
                if (SERVER_SLOTS[i] == slot) {
                    String sv = h.servers.get(i);
                    // remove returns false when the server was not selected, and then it is added,
                    // so each click flips the tile.
                    if (!h.selected.remove(sv)) h.selected.add(sv);
                    render(h);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Closing the picker any other way abandons the punishment without writing anything.
        if (!(e.getInventory().getHolder(false) instanceof ScopeHolder h) || h.done) return;
        h.done = true;
        e.getPlayer().sendMessage(LEGACY.deserialize("&7Cancelled - nothing was "
                + (h.pending.kind() == Kind.BAN ? "banned" : "sent") + "."));
    }

    private void finish(Player p, ScopeHolder h, String scope) {
        // done is set before closeInventory so the close event it fires does not report a cancel.
        h.done = true;
        p.closeInventory();
        apply(p, h.pending, scope);
    }

    // ---- writing it ----

    private void apply(CommandSender s, Pending p, String scope) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ModStore st = store;
            if (st == null) return;
            // The staff notice shows the name with any leading '.' or '*' stripped, but only when
            // at least one character remains, so ".Steve" becomes "Steve" while "." stays as
            // typed.
            String name = p.targetName().replaceFirst("^[.*]+(?=.)", "");
            String shown = p.targetName();
            try {
                // Stored under key(shown), for example ".Steve" becomes "steve", the same form
                // poll and onPreLogin look up.
                if (p.kind() == Kind.BAN) st.addBan(key(shown), shown, p.text(), p.by(), scope, p.expiresAt());
                else st.addWarn(key(shown), shown, p.text(), p.by(), scope);
            } catch (SQLException e) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        s.sendMessage(LEGACY.deserialize("&cCould not save: " + e.getMessage())));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                String where = scopeLabel(scope);
                if (p.kind() == Kind.BAN) {
                    s.sendMessage(LEGACY.deserialize("&aBanned &f" + shown + " &afrom &f" + where
                            + " &a(" + (p.expiresAt() > 0 ? remaining(p.expiresAt()) : "permanent") + "): &7" + p.text()));
                    Player online = find(shown);
                    // The kick here is immediate only when the scope includes this server; other
                    // servers find the ban through their own poll or at the next login.
                    if (online != null && ModStore.covers(scope, serverId)) {
                        // A Ban object is built here only to draw the kick screen: id 0 and a
                        // creation time of now.
                        online.kick(banScreen(new ModStore.Ban(0, shown, p.text(), p.by(),
                                scope, System.currentTimeMillis(), p.expiresAt())));
                    }
                } else {
                    s.sendMessage(LEGACY.deserialize("&aWarning for &f" + shown + " &aqueued for &f" + where + "&a: &7" + p.text()));
                }
                // Tell the other online staff with the notify permission.
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    // The sender already got their own confirmation, so they are skipped.
                    if (staff != s && staff.hasPermission("fracturedstore.mod.notify")) {
                        staff.sendMessage(LEGACY.deserialize("&8[&cMod&8] &f" + p.by() + " &7"
                                + (p.kind() == Kind.BAN ? "banned" : "warned") + " &f" + name
                                + " &7on &f" + where + "&7: " + trim(p.text(), 80)));
                    }
                }
            });
            // Runs on this async thread right after the write, so an online target gets the new
            // warning without waiting for the timer.
            poll(); // deliver a warning to an online target without waiting for the next poll
        });
    }

    private Player find(String name) {
        // The name may be typed with or without a leading '.' prefix.
        String base = name.replaceFirst("^[.*]+", "");
        // For "*Steve" this tries "*Steve", then "Steve", then ".Steve".
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) p = Bukkit.getPlayerExact(base);
        if (p == null) p = Bukkit.getPlayerExact("." + base);
        return p;
    }

    private static String key(String name) {
        // Strips any run of leading '.' or '*' and lowercases: "**Alex" becomes "alex".
        return name.replaceFirst("^[.*]+", "").toLowerCase(Locale.ROOT);
    }

    private static String scopeLabel(String scope) {
        // A multi-server scope such as "lobby,survival" is shown as "lobby, survival".
        return scope == null || scope.equals("*") ? "the entire network" : scope.replace(",", ", ");
    }

    private static String trim(String v, int max) {
        // Cuts hard at max characters, with no ellipsis.
        return v.length() <= max ? v : v.substring(0, max);
    }

    /**
     * Example: 90,000,000 ms left gives d = 1, h = 25 % 24 = 1, so "1d 1h". Under a minute left,
     * including already expired, still shows "1m".
     */
    private static String remaining(long expiresAt) {
        long ms = Math.max(0, expiresAt - System.currentTimeMillis());
        long d = ms / 86_400_000L, h = (ms / 3_600_000L) % 24, m = (ms / 60_000L) % 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        return Math.max(1, m) + "m";
    }

    /**
     * Returns the list from the most recent heartbeat.
     */
    public Collection<String> servers() {
        return knownServers;
    }
}
