/*
 * Receives votes and saves each one first as a JSON file in a local vote-inbox folder. It then
 * moves them into a VoteStore, either MySQL shared across servers or a local SQLite file, and runs
 * the configured console commands as the voter's reward. start opens the store on an async thread;
 * only when the main thread installs it are pollEvents (every 100 ticks) and housekeeping (every
 * 1200 ticks) scheduled. flushInbox and pollEvents share the lock, so recorded vote ids and the
 * lastEventId cursor stay consistent, and announcedHere stops this server announcing its own votes
 * twice. collect claims queued rewards per player, and the collecting set allows only one claim
 * run per name at a time.
 */
package com.sylerex.store.vote;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;
import com.sylerex.store.libs.gson.JsonParser;
import com.sylerex.store.link.LinkFile;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class VoteService {
    /**
     * Allows an optional leading '.' or '*' followed by 1 to 20 letters, digits or underscores:
     * ".Steve" and "Steve_1" match, while "Ste ve" and a 21-character name do not. key() and
     * find() strip that prefix again.
     */
    public static final Pattern NAME = Pattern.compile("[.*]?[A-Za-z0-9_]{1,20}");
    private static final String SETTINGS_KEY = "vote-settings";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('&')
            .hexColors().build();

    private final FracturedStorePlugin plugin;
    private final Object lock = new Object();
    /**
     * Holds the lower-cased name keys that have a claim run in progress. A second collect for the
     * same name sees add return false and does nothing.
     */
    private final Set<String> collecting = ConcurrentHashMap.newKeySet();
    /**
     * Holds the event ids that this server's flushInbox recorded. pollEvents removes and skips
     * them, so the broadcast happens once.
     */
    private final Set<Long> announcedHere = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because async tasks replace it with settings read from MySQL while the main thread
     * reads it.
     */
    private volatile VoteSettings settings = VoteSettings.defaults();
    private volatile VoteStore store;
    private volatile boolean enabled;
    private volatile boolean shared;
    private volatile String lastError;
    /**
     * Cursor for eventsAfter; it is only read and advanced while holding lock.
     */
    private volatile long lastEventId;
    private volatile long lastPruneAt;
    /**
     * The value registerKeyServer returns; 0 means this server has not registered yet. It is the
     * lower time bound for key claims.
     */
    private volatile long keysSince;
    private final List<BukkitTask> tasks = new ArrayList<>();
    /**
     * Bumped by every start and stop. An async start compares the value it captured, so a run
     * overtaken by a stop or a newer start closes its store instead of installing it.
     */
    private int generation;

    public VoteService(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first cancels the old timers and closes the old store, so calling start again
        // acts as a reload.
        stop();
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("votes");
        // A missing votes section counts as enabled.
        enabled = cfg == null || cfg.getBoolean("enabled", true);
        settings = VoteSettings.fromConfig(cfg);
        if (!enabled) {
            plugin.getLogger().info("Vote rewards are disabled (votes.enabled: false).");
            return;
        }
        int gen = ++generation;
        VoteStore opened = open(cfg);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                opened.init();
                VoteSettings local = settings;
                // With MySQL, the copy of the settings in the database wins over the local config.
                // If none is stored yet, the local settings are published so other servers adopt
                // them.
                if (opened.isMysql()) {
                    String json = opened.getSetting(SETTINGS_KEY);
                    VoteSettings remote = json == null ? null : VoteSettings.fromJson(json);
                    if (remote == null) {
                    opened.putSetting(SETTINGS_KEY, local.toJson());
                    plugin.getLogger().info("Vote settings were not in MySQL yet; published this server's votes: section.");
                    } else {
                        settings = remote;
                        plugin.getLogger().info("Vote settings loaded from MySQL (shared by every server).");
                    }
                }
                opened.prune(settings.expireDays());
                // Starting the cursor at the newest event means older events are neither
                // re-announced nor collected again at startup.
                synchronized (lock) {
                    lastEventId = opened.latestEventId();
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A stop or a newer start happened while this one was opening, so this store
                    // is discarded.
                    if (gen != generation) {
                        opened.close();
                        return;
                    }
                    store = opened;
                    shared = opened.isMysql();
                    lastError = null;
                    // At 20 ticks per second, events are polled every 5 seconds and housekeeping
                    // runs every minute. Both first run after the same delay.
                    tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::pollEvents, 100L, 100L));
                    tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::housekeeping, 1200L, 1200L));
                    plugin.getLogger().info("Vote rewards ready (" + (shared ? "MySQL, shared across servers" : "SQLite, this server only")
                            + ", " + settings.commands().size() + " reward command(s)).");
                });
            } catch (Exception e) {
                // The retry after 1200 ticks only happens if no stop or start has changed the
                // generation in the meantime.
                lastError = e.getMessage();
                opened.close();
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (gen == generation) start();
                }, 1200L);
                plugin.getLogger().log(Level.SEVERE, "Vote storage could not start: " + e.getMessage()
                        + ". Incoming votes remain in the local inbox; storage will be retried in one minute.", e);
            }
        });
    }

    public void stop() {
        // Invalidates any pending async start completion or retry before tearing down.
        generation++;
        for (BukkitTask t : tasks) t.cancel();
        tasks.clear();
        VoteStore old = store;
        // The field is cleared before the store closes, so tasks that read store next see null and
        // return early.
        store = null;
        if (old != null) old.close();
    }

    private VoteStore open(ConfigurationSection cfg) {
        // Any type other than "mysql", or "mysql" without a storage.mysql section, falls back to
        // votes.db in the plugin's data folder.
        String type = cfg == null ? "sqlite" : cfg.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        if (type.equals("mysql") && cfg != null) {
            ConfigurationSection m = cfg.getConfigurationSection("storage.mysql");
            if (m != null) return VoteStore.mysql(m.getString("host", "localhost"), m.getInt("port", 3306),
                    m.getString("database", "fractured"), m.getString("user", "root"),
                    m.getString("password", ""), m.getBoolean("use-ssl", false));
        }
        return VoteStore.sqlite(new File(plugin.getDataFolder(), "votes.db"));
    }

    public void handleVote(String name, String rawService) {
        // Votes arriving while disabled, or with a name that fails NAME, are dropped without a log
        // entry.
        if (!enabled || name == null || !NAME.matcher(name).matches()) return;
        String service = cleanService(rawService);
        // These two fields only feed lastVote() for display.
        lastVoteAt = System.currentTimeMillis();
        lastVoteText = name + " on " + service;
        plugin.getLogger().info("Vote received: " + name + " on " + service
                + (settings.rewardsEnabled() ? " (reward will be given or queued)." : " (rewards are off)."));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Path inbox = plugin.getDataFolder().toPath().resolve("vote-inbox");
                Files.createDirectories(inbox);
                JsonObject vote = new JsonObject();
                vote.addProperty("name", name);
                vote.addProperty("service", service);
                // The random file name doubles as the vote's identifier, passed to recordVote as
                // its first argument.
                Path file = inbox.resolve(UUID.randomUUID() + ".json");
                // CREATE_NEW makes the write fail rather than overwrite if the file already
                // exists.
                Files.writeString(file, vote.toString(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                // force(true) flushes the content and metadata to disk, so an accepted vote
                // survives a crash before it is stored.
                try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                    channel.force(true);
                } catch (NoSuchFileException e) {
                    // A poll's flush has already stored and removed it.
                }
                // Tries to store the vote at once. If the store is not ready yet, the file waits
                // for the next pollEvents.
                flushInbox();
            } catch (Exception e) {
                lastError = e.getMessage();
                plugin.getLogger().log(Level.SEVERE, "Vote receipt could not be persisted for " + name, e);
            }
        });
    }

    /**
     * Moves at most 50 inbox files per call into the store, deleting each only after recordVote
     * returns. A file whose parse or insert throws stays put and is retried on the next call.
     */
    private void flushInbox() {
        VoteStore s = store;
        if (s == null) return;
        Path inbox = plugin.getDataFolder().toPath().resolve("vote-inbox");
        if (!Files.isDirectory(inbox)) return;
        // While this holds the lock, pollEvents cannot read events, so an id is already in
        // announcedHere before pollEvents can see that event.
        synchronized (lock) {
        try (Stream<Path> files = Files.list(inbox)) {
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".json")).limit(50).toList()) {
                try {
                    JsonObject vote = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    String name = vote.get("name").getAsString();
                    String service = vote.get("service").getAsString();
                    // A coin reward is queued only when rewards are on and commands exist; the
                    // same holds for key rewards and keyCommands. maxQueue is passed as the cap.
                    long id = s.recordVote(file.getFileName().toString(), key(name), name, service,
                            settings.rewardsEnabled() && !settings.commands().isEmpty(),
                            settings.rewardsEnabled() && !settings.keyCommands().isEmpty(),
                            settings.maxQueue());
                    Files.deleteIfExists(file);
                    // Only a positive id leads to a broadcast and an immediate collect attempt for
                    // the voter if they are online.
                    if (id > 0) {
                        announcedHere.add(id);
                        announce(name, service);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            Player online = find(name);
                            if (online != null) collect(online, true);
                        });
                    }
                } catch (Exception e) {
                    // Logs only when the message differs from the previous error, so a lasting
                    // failure is not repeated on every 5-second poll.
                    if (!Objects.equals(lastError, e.getMessage()))
                        plugin.getLogger().warning("Vote remains in local inbox: " + e.getMessage());
                    lastError = e.getMessage();
                }
            }
        } catch (Exception e) { lastError = e.getMessage(); }
        }
    }

    public void onJoin(Player player) {
        if (!enabled || !settings.rewardsEnabled()) return;
        // The 60-tick (3 s) delay runs on the main thread, and the player must still be online
        // when it fires.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) collect(player, false);
        }, 60L);
    }

    /**
     * Gathers queued coin and key rewards for one player on an async thread and delivers each with
     * deliver. If any coin reward went through, the player gets a message on the main thread.
     */
    public void collect(Player player, boolean justVoted) {
        VoteStore s = store;
        if (s == null || !settings.rewardsEnabled()) return;
        // Coin rewards need the required plugins and, when claim-servers is set, this server on
        // that list. Key rewards only need their plugins.
        boolean coinsHere = mayClaimHere() && !settings.commands().isEmpty();
        boolean keys = keysHere() && !settings.keyCommands().isEmpty();
        if (!coinsHere && !keys) return;
        // Name key, server id and expiry are read on the main thread before the async task runs.
        String nameKey = key(player.getName());
        String serverId = serverId();
        int expireDays = settings.expireDays();
        // The key is marked only after every early return, so the finally block is always the one
        // that removes it.
        if (!collecting.add(nameKey)) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Registers lazily on the first collect that needs keys; housekeeping does the
                // same.
                if (keys && keysSince == 0) keysSince = s.registerKeyServer(serverId);
                long since = keysSince;
                // With expireDays 30 this is now minus 2,592,000,000 ms. With 0 there is no age
                // limit.
                long notBefore = expireDays > 0 ? System.currentTimeMillis() - expireDays * 86_400_000L : 0;
                List<VoteStore.Claim> claims = coinsHere ? s.claim(nameKey, serverId, notBefore, 100) : List.of();
                // Key claims must be newer than both the age limit and the time this server
                // registered for keys.
                List<VoteStore.KeyClaim> keyClaims = keys ? s.claimKeys(nameKey, serverId, Math.max(notBefore, since), 100) : List.of();
                if (claims.isEmpty() && keyClaims.isEmpty()) return;
                int given = 0;
                for (VoteStore.Claim c : claims)
                    if (deliver(s, player, c.id(), c.service(), serverId, false, settings.commands())) given++;
                for (VoteStore.KeyClaim c : keyClaims)
                    deliver(s, player, c.id(), c.service(), serverId, true, settings.keyCommands());
                int count = given;
                if (count > 0) Bukkit.getScheduler().runTask(plugin, () -> {
                    // The "online" message is used only for a fresh vote with exactly one reward.
                    // Otherwise the queued message shows the count, and the service comes from the
                    // first claim, which exists whenever count > 0.
                    if (player.isOnline()) player.sendMessage(LEGACY.deserialize(fill(
                            justVoted && count == 1 ? settings.messageOnline() : settings.messageQueued(),
                            player.getName(), claims.get(0).service(), count)));
                });
            } catch (Exception e) {
                lastError = e.getMessage();
                plugin.getLogger().log(Level.WARNING, "Vote collection failed for " + player.getName()
                        + "; unacknowledged rewards remain queued", e);
            } finally { collecting.remove(nameKey); }
        });
    }

    /**
     * Resumes at the index that progress reports, so commands that already ran for this reward are
     * not run again. Each success is recorded as i + 1, and the last call marks the reward done.
     * On failure the claim is released and false is returned.
     */
    private boolean deliver(VoteStore s, Player player, long id, String service, String server, boolean keys, List<String> commands)
            throws Exception {
        int next = s.progress(id, server, keys);
        for (int i = next; i < commands.size(); i++) {
            String command = expand(commands.get(i), player, service, 1);
            // A null command means the player name fails NAME or the template line is empty. The
            // claim is released so the reward stays queued.
            if (command == null) { s.release(id, server, keys); return false; }
            // Commands must run on the main thread, so this async thread blocks for up to 30
            // seconds. A timeout throws into collect's catch.
            boolean ok = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                if (!player.isOnline()) return false;
                return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            }).get(30, TimeUnit.SECONDS);
            if (!ok) {
                s.release(id, server, keys);
                plugin.getLogger().warning("Vote reward stays queued for " + player.getName()
                        + ": offline or command did not succeed: " + command);
                return false;
            }
            // Recording after every command means that if a later step fails, the next attempt
            // starts at command i + 1.
            s.progress(id, server, keys, i + 1, false);
        }
        s.progress(id, server, keys, commands.size(), true);
        plugin.getLogger().info("Delivered vote " + (keys ? "key" : "coin") + " reward " + id
                + " to " + player.getName());
        return true;
    }

    /**
     * Turns a reward line into a console command, for example "/eco give {player} 500" becomes
     * "eco give Steve 500", and then fills in {uuid}.
     */
    private String expand(String template, Player player, String service, int count) {
        String name = player.getName();
        // A name that fails NAME produces no command at all.
        if (!NAME.matcher(name).matches()) return null;
        String line = template.trim();
        if (line.startsWith("/")) line = line.substring(1);
        return line.isEmpty() ? null : fill(line, name, service, count)
                .replace("{uuid}", player.getUniqueId().toString());
    }

    private static String fill(String text, String player, String service, int count) {
        return text.replace("{player}", player).replace("{service}", service)
                .replace("{count}", String.valueOf(count));
    }

    /**
     * Flushes the inbox first, then reads up to 50 store events after the cursor. It announces and
     * collects those that did not originate here, which covers votes received by other servers
     * sharing MySQL.
     */
    private void pollEvents() {
        flushInbox();
        VoteStore s = store;
        if (s == null) return;
        try {
            List<VoteStore.Event> events;
            synchronized (lock) {
                events = s.eventsAfter(lastEventId, 50);
                // The cursor moves to the highest id seen while still holding the lock.
                for (VoteStore.Event e : events) lastEventId = Math.max(lastEventId, e.id());
            }
            for (VoteStore.Event e : events) {
                if (announcedHere.remove(e.id())) continue;
                announce(e.username(), e.service());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player online = find(e.username());
                    if (online != null) collect(online, true);
                });
            }
            // A poll that succeeds clears any earlier error.
            if (lastError != null) lastError = null;
        } catch (Exception e) {
            if (!Objects.equals(e.getMessage(), lastError)) plugin.getLogger().warning("Vote storage error: " + e.getMessage());
            lastError = e.getMessage();
        }
    }

    private void announce(String name, String service) {
        VoteSettings cfg = settings;
        // Nothing is sent if broadcasts are off or the message is blank. The broadcast itself is
        // sent from the main thread.
        if (!cfg.broadcastEnabled() || cfg.broadcastMessage().isBlank()) return;
        Component message = LEGACY.deserialize(fill(cfg.broadcastMessage(), name, service, 1));
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getServer().broadcast(message));
    }

    /**
     * Runs every minute: registers for keys if still needed, retries collection for everyone
     * online, adopts changed MySQL settings, and prunes expired rewards.
     */
    private void housekeeping() {
        VoteStore s = store;
        if (s == null) return;
        try {
            if (keysSince == 0 && keysHere() && !settings.keyCommands().isEmpty())
                keysSince = s.registerKeyServer(serverId());
            // This catches rewards whose earlier delivery failed or that were queued while the
            // player was online.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) collect(p, false);
            });
            if (shared) {
                String json = s.getSetting(SETTINGS_KEY);
                VoteSettings remote = json == null ? null : VoteSettings.fromJson(json);
                // Changes are detected by comparing the JSON forms, so the settings are only
                // replaced when some field differs.
                if (remote != null && !remote.toJson().equals(settings.toJson())) {
                    settings = remote;
                    plugin.getLogger().info("Vote settings updated from MySQL.");
                }
            }
            // lastPruneAt starts at 0, so the first housekeeping run prunes, and later runs
            // prune at most once an hour.
            if (System.currentTimeMillis() - lastPruneAt > 3_600_000L) {
                lastPruneAt = System.currentTimeMillis();
                s.prune(settings.expireDays());
            }
        } catch (Exception e) { lastError = e.getMessage(); }
    }

    /**
     * Publishes this server's votes config to MySQL and applies it here at once. Other servers
     * pick it up in their next housekeeping run.
     */
    public void push(Consumer<String> reply) {
        VoteStore s = store;
        if (s == null || !shared) { reply.accept("Shared settings need votes.storage.type: mysql (currently "
                + (s == null ? "not running" : "SQLite") + ")."); return; }
        VoteSettings local = VoteSettings.fromConfig(plugin.getConfig().getConfigurationSection("votes"));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                s.putSetting(SETTINGS_KEY, local.toJson());
                settings = local;
                reply.accept("Published. Every server sharing this database applies it within a minute.");
            } catch (Exception e) { reply.accept("Could not publish: " + e.getMessage()); }
        });
    }

    public void pull(Consumer<String> reply) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs housekeeping immediately. The reply reports whatever lastError holds
            // afterwards.
            housekeeping();
            reply.accept(lastError == null ? "Settings refreshed." : "Could not refresh: " + lastError);
        });
    }

    public void queueFor(String player, Consumer<String> reply) {
        VoteStore s = store;
        if (s == null) { reply.accept("Vote storage is not running."); return; }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The count is looked up by the normalized key, so ".Steve" and "steve" report the
                // same queue.
                reply.accept(player + " has " + s.pendingCount(key(player)) + " vote reward(s) waiting.");
            } catch (Exception e) { reply.accept("Could not read the queue: " + e.getMessage()); }
        });
    }

    public boolean enabled() { return enabled; }
    public boolean ready() { return store != null; }
    public boolean shared() { return shared; }
    public String lastError() { return lastError; }
    public VoteSettings settings() { return settings; }
    private volatile List<VoteSettings.Link> websiteLinks = List.of();
    private volatile long lastVoteAt;
    private volatile String lastVoteText = "";

    public void setWebsiteLinks(JsonObject reply) {
        if (reply == null || !reply.has("voteSites") || !reply.get("voteSites").isJsonArray()) return;
        List<VoteSettings.Link> out = new ArrayList<>();
        for (JsonElement e : reply.getAsJsonArray("voteSites")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String name = o.has("name") ? o.get("name").getAsString() : "";
            String url = o.has("url") ? o.get("url").getAsString() : "";
            if (!name.isBlank() && url.startsWith("https://")) out.add(new VoteSettings.Link(name, url));
        }
        websiteLinks = List.copyOf(out);
    }

    /** The configured vote links when set; otherwise the ones received from the website. */
    public List<VoteSettings.Link> links() {
        List<VoteSettings.Link> own = settings.links();
        return own.isEmpty() ? websiteLinks : own;
    }
    public String lastVote() {
        if (lastVoteAt == 0) return "";
        // For example, 150,000 ms ago gives "2 min ago", and under a minute gives "just now".
        // Clock skew is clamped to 0.
        long mins = Math.max(0, (System.currentTimeMillis() - lastVoteAt) / 60_000L);
        return lastVoteText + ", " + (mins < 1 ? "just now" : mins + " min ago");
    }

    public Component broadcastPreview() {
        // Uses fixed sample values so staff can preview the broadcast format.
        return LEGACY.deserialize(fill(settings.broadcastMessage(), "Steve", "ExampleSite", 1));
    }

    /**
     * Strips all leading '.' and '*' and lower-cases the rest: ".Steve" becomes "steve".
     */
    static String key(String name) { return name.replaceFirst("^[.*]+", "").toLowerCase(Locale.ROOT); }

    /**
     * Replaces anything other than letters, digits, '_', '.' and '-' with '_' and cuts the result
     * to 40 characters. For example, "Top Servers!" becomes "Top_Servers_", and null or blank
     * input becomes "unknown".
     */
    private static String cleanService(String raw) {
        if (raw == null || raw.isBlank()) return "unknown";
        String cleaned = raw.trim().replaceAll("[^A-Za-z0-9_.\\-]", "_");
        return cleaned.length() > 40 ? cleaned.substring(0, 40) : cleaned;
    }

    /**
     * Every required plugin must be enabled. An empty claim-servers list allows all servers;
     * otherwise an entry must match the server id, "server-<port>" or the bare port, ignoring case
     * (port 25565 matches "25565").
     */
    private boolean mayClaimHere() {
        for (String plug : settings.requiresPlugins()) {
            if (!Bukkit.getPluginManager().isPluginEnabled(plug)) return false;
        }
        List<String> only = settings.claimServers();
        if (only.isEmpty()) return true;
        String id = serverId();
        String byPort = "server-" + Bukkit.getPort();
        for (String s : only) {
            if (s.equalsIgnoreCase(id) || s.equalsIgnoreCase(byPort)
                    || s.equalsIgnoreCase(String.valueOf(Bukkit.getPort()))) return true;
        }
        return false;
    }

    private boolean keysHere() {
        for (String plug : settings.keyRequiresPlugins()) {
            if (!Bukkit.getPluginManager().isPluginEnabled(plug)) return false;
        }
        return true;
    }

    private String serverId() {
        LinkFile.LinkData link = plugin.linkFile().read();
        // Uses the linked server key when present and non-blank, otherwise "server-<port>".
        return link != null && !link.serverKey().isBlank() ? link.serverKey() : "server-" + Bukkit.getPort();
    }

    /**
     * Tries the name as given, then without its '.'/'*' prefix, then with a '.' prefix, returning
     * the first player found online.
     */
    private static Player find(String name) {
        String base = name.replaceFirst("^[.*]+", "");
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) p = Bukkit.getPlayerExact(base);
        if (p == null) p = Bukkit.getPlayerExact("." + base);
        return p;
    }
}
