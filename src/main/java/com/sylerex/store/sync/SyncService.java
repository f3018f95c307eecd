package com.sylerex.store.sync;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.StoreConfig;
import com.sylerex.store.api.ApiException;
import com.sylerex.store.api.StoreApiClient;
import com.sylerex.store.holo.CountdownHologram;
import com.sylerex.store.holo.HologramManager;
import com.sylerex.store.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Periodically pushes player stats, balances, staff, countdowns and the online
 * roster to the website.
 *
 * Stats are sent as absolute values and batched per call; a failed sync is
 * logged and retried next interval, never crashing the plugin.
 */
public final class SyncService {

    /** Maximum player stat rows per sync call. */
    private static final int BATCH = 500;
    /** Players processed per main-thread tick during an offline-player backfill,
     *  so a large server doesn't freeze. */
    private static final int BACKFILL_PER_TICK = 100;

    private final FracturedStorePlugin plugin;
    private final StoreConfig config;
    private final StoreApiClient api;
    private final HologramManager holograms;
    private final VaultHook vault = new VaultHook();

    private BukkitTask task;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile long lastSyncAt;
    private volatile String lastError;

    public SyncService(FracturedStorePlugin plugin, StoreConfig config,
                       StoreApiClient api, HologramManager holograms) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
        this.holograms = holograms;
    }

    public void start() {
        // Cancel any running timer first, so calling start() again replaces the schedule instead
        // of adding a second timer.
        stop();
        if (!config.syncEnabled()) return;
        // Bukkit counts in ticks at 20 per second, so an interval of 60 seconds becomes 1200
        // ticks.
        long ticks = config.syncIntervalSeconds() * 20L;
        // First run after a 10s delay.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::syncSafely, 200L, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Sync on demand without waiting for the timer. */
    public void syncNow() {
        if (!config.syncEnabled()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::syncSafely);
    }

    /**
     * Schedules a debounced sync shortly after a roster change so the site
     * doesn't wait for the full interval. Multiple changes within the debounce
     * window collapse into a single sync.
     */
    private volatile boolean rosterQueued;

    /**
     * While a sync is already queued, further calls return at once. The flag is cleared before the
     * sync runs, so a change made during that sync queues another one.
     */
    public void rosterChanged() {
        if (!config.syncEnabled()) return;
        if (rosterQueued) return;
        rosterQueued = true;
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            rosterQueued = false;
            syncSafely();
        }, 100L); // ~5s debounce
    }

    /**
     * Quit-time stat snapshots, keyed by uuid. Stats captured at quit are parked
     * here and folded into the next outgoing sync, which drains the queue.
     */
    private final Map<UUID, Map<String, Object>> quitSnapshots = new ConcurrentHashMap<>();

    /**
     * Records a departing player's stats while the player object is still valid.
     */
    public void captureQuit(Player player) {
        if (!config.syncEnabled() || !config.syncStats()) return;
        // A later quit by the same player replaces the earlier snapshot, so only the latest values
        // are kept.
        quitSnapshots.put(player.getUniqueId(), statsOf(player));
    }

    private void syncSafely() {
        // Only one sync may run at a time. Overlapping calls from the timer, syncNow or
        // rosterChanged are dropped, not queued.
        if (!running.compareAndSet(false, true)) return; // previous run still going
        try {
            // The LuckPerms lookup is done on this async thread, before the main-thread snapshot,
            // so it adds nothing to the main-thread work.
            Map<String, List<LuckPermsStaff.Member>> lpStaff = (config.syncStaff() && config.staffFromLuckPerms())
                    ? LuckPermsStaff.membersByGroup(
                            config.luckPermsGroups().stream().map(StoreConfig.LuckPermsGroup::group).toList(),
                            plugin.getLogger())
                    : Map.of();

            // Bukkit-API reads (players, holograms) run on the main thread;
            // build the snapshot there, send async.
            Snapshot snap = callOnMainThread(() -> snapshot(lpStaff));
            // A null snapshot skips the send and leaves lastSyncAt and lastError as they were.
            if (snap == null) return;

            // A null value leaves "rankSnapshot" out of the payload.
            List<Map<String, Object>> ranks = null;
            if (config.syncRanks()) {
                try {
                    ranks = LuckPermsRanks.snapshot(config.profileRankGroups());
                } catch (Exception e) {
                    // Omit only this field so the website keeps its last rank snapshot.
                    plugin.getLogger().warning(
                            "Could not refresh website player ranks; preserving last snapshot: " + e.getMessage());
                }
            }
            send(snap.players(), snap.staff(), snap.countdowns(), snap.online(), ranks);
            // These are set only after every batch has been posted without an exception.
            lastSyncAt = System.currentTimeMillis();
            lastError = null;
        } catch (ApiException e) {
            lastError = e.getMessage();
            plugin.getLogger().warning("Website sync failed: " + e.getMessage());
        } catch (Exception e) {
            // Never let an unexpected error (main-thread timeout, Vault quirk, ...)
            // escape the scheduled task.
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            plugin.getLogger().log(Level.WARNING, "Unexpected error during website sync", e);
        } finally {
            // Reset in finally so that an exception cannot block all later syncs.
            running.set(false);
        }
    }

    /** Everything gathered from the server in one main-thread pass. */
    private record Snapshot(List<Map<String, Object>> players, List<Map<String, Object>> staff,
                     List<Map<String, Object>> countdowns, List<Map<String, Object>> online) {}

    /** Runs on the main thread: collects all Bukkit state we need to send. */
    private Snapshot snapshot(Map<String, List<LuckPermsStaff.Member>> lpStaff) {
        // Players: drain players who quit since the last sync, then the
        // currently-online players.
        List<Map<String, Object>> players = new ArrayList<>();
        if (config.syncStats()) {
        // The uuid key removes duplicates. Insertion order puts players who quit ahead of online
        // players in the batches.
        Map<UUID, Map<String, Object>> merged = new LinkedHashMap<>();
        Iterator<Map.Entry<UUID, Map<String, Object>>> it = quitSnapshots.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            merged.put(e.getKey(), e.getValue());
            it.remove(); // queued; cleared from the queue regardless of send outcome
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            merged.put(p.getUniqueId(), statsOf(p)); // live values override a same-player quit entry
        }
        players.addAll(merged.values());
        }
        // Null staff or countdowns leave those keys out of the payload. The online roster is
        // always built.
        return new Snapshot(
                players,
                config.syncStaff() ? staffRoster(lpStaff) : null,
                config.syncCountdowns() ? countdowns() : null,
                onlineRoster());
    }

    /** Live list of who's playing, sent every sync. */
    private List<Map<String, Object>> onlineRoster() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isVanished(p)) continue; // vanished players are kept off the list
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("uuid", p.getUniqueId().toString());
            row.put("name", p.getName());
            out.add(row);
        }
        return out;
    }

    /**
     * Reads one player's stats into a sync row.
     */
    private Map<String, Object> statsOf(OfflinePlayer player) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uuid", player.getUniqueId().toString());
        row.put("name", player.getName());
        row.put("kills", safeStat(player, Statistic.PLAYER_KILLS));
        row.put("deaths", safeStat(player, Statistic.DEATHS));
        // PLAY_ONE_MINUTE is reported in ticks; convert to seconds.
        row.put("playtimeSeconds", safeStat(player, Statistic.PLAY_ONE_MINUTE) / 20);
        long firstPlayed = player.getFirstPlayed();
        // getFirstPlayed is in milliseconds, and 0 means never played, so the key is omitted. For
        // example, 12_345_678 ms is sent as 12_345 s.
        if (firstPlayed > 0) row.put("firstJoined", firstPlayed / 1000L);
        // Include the balance only when Vault + an economy are present and it
        // can be read; otherwise the key is omitted.
        Double balance = vault.balance(player);
        if (balance != null) row.put("balance", balance);
        return row;
    }

    private static int safeStat(OfflinePlayer player, Statistic statistic) {
        try {
            // Negative stat values are clamped to 0.
            return Math.max(0, player.getStatistic(statistic));
        } catch (RuntimeException e) {
            return 0; // stat read can fail; fall back to 0
        }
    }

    /**
     * Staff roster. The manual staff roles from the config are listed first
     * (priority 0, 10, 20… per role); when {@code staffFromLuckPerms} is on,
     * members of the configured LuckPerms groups are added after them, using
     * each group's configured priority. A name already listed is not repeated.
     */
    private List<Map<String, Object>> staffRoster(Map<String, List<LuckPermsStaff.Member>> lpStaff) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> listed = new HashSet<>(); // lowercase names, to de-dupe across both layers

        // Manual staff roles — run first and take precedence.
        int priority = 0;
        for (StoreConfig.StaffRole role : config.staffRoles()) {
            for (String name : role.players()) {
                Player online = Bukkit.getPlayerExact(name);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", online != null ? online.getName() : name);
                // The configured name is recorded in lowercase, so a LuckPerms member whose name
                // differs only in case is skipped later.
                listed.add(name.toLowerCase(Locale.ROOT));
                if (online != null) row.put("uuid", online.getUniqueId().toString());
                row.put("role", role.name());
                if (role.color() != null) row.put("color", role.color());
                // Priorities go 0, 10, 20 and so on, in config order, and stop at 1000 from the
                // 101st role onward.
                row.put("priority", Math.min(1000, priority));
                // A vanished staff member is reported as offline.
                row.put("online", online != null && !isVanished(online));
                out.add(row);
            }
            priority += 10;
        }

        // LuckPerms groups, ordered by their configured priority. Offline members
        // are included too.
        List<StoreConfig.LuckPermsGroup> groups = new ArrayList<>(config.luckPermsGroups());
        // Sorting a copy leaves the config's list unchanged. List.sort is stable, so groups with
        // equal priority keep their config order.
        groups.sort(Comparator.comparingInt(StoreConfig.LuckPermsGroup::priority));
        for (StoreConfig.LuckPermsGroup g : groups) {
            for (LuckPermsStaff.Member m : lpStaff.getOrDefault(g.group(), List.of())) {
                // The cap of 100 counts manual rows too. Manual roles are never capped, and once
                // the cap is reached every later group adds nothing.
                if (out.size() >= 100) break; // staff cap
                // The name check runs first, so an invalid name is never added to the listed set.
                // The pattern allows one optional leading '.' or '*', then 1 to 20 letters, digits
                // or underscores.
                if (!m.name().matches("[.*]?[A-Za-z0-9_]{1,20}") || !listed.add(m.name().toLowerCase(Locale.ROOT))) {
                    continue; // invalid name or already listed
                }
                Player online = Bukkit.getPlayerExact(m.name()); // may be null → offline
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", online != null ? online.getName() : m.name());
                // LuckPerms rows always carry a uuid. Manual rows carry one only when the player
                // is online.
                row.put("uuid", m.uuid().toString());
                row.put("role", g.role());
                if (g.color() != null) row.put("color", g.color());
                row.put("priority", Math.min(1000, g.priority()));
                row.put("online", online != null && !isVanished(online));
                out.add(row);
            }
        }
        return out;
    }

    /**
     * True if any "vanished" metadata value on the player is true.
     */
    private static boolean isVanished(Player player) {
        for (MetadataValue v : player.getMetadata("vanished")) {
            // Any plugin's "vanished" value that reads true is enough.
            if (v.asBoolean()) return true;
        }
        return false;
    }

    /** All countdown holograms, with titles trimmed to 120 characters. */
    private List<Map<String, Object>> countdowns() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (CountdownHologram c : holograms.all()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", c.id());
            // The cut counts UTF-16 chars, not code points.
            row.put("title", c.title().length() > 120 ? c.title().substring(0, 120) : c.title());
            // Sent as epoch seconds.
            row.put("endsAt", c.endsAt().getEpochSecond());
            row.put("showOnWeb", c.showOnWeb());
            out.add(row);
        }
        return out;
    }

    // ===== transport =====

    /**
     * POSTs the snapshot, splitting stats into 500-row batches. Ranks, the online
     * roster, staff and countdowns are sent with the FIRST batch. When there are
     * no stats at all one call is still sent.
     */
    private void send(List<Map<String, Object>> players, List<Map<String, Object>> staff,
                      List<Map<String, Object>> countdowns, List<Map<String, Object>> online,
                      List<Map<String, Object>> ranks) throws ApiException {
        int from = 0;
        // A do-while so that an empty player list still sends one call, with players as subList(0,
        // 0).
        do {
            // For example, 1234 rows are sent as 0–500, 500–1000 and 1000–1234, which makes three
            // posts.
            int to = Math.min(players.size(), from + BATCH);
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("players", players.subList(from, to));
            // Extra fields go only with the first batch, so later batches carry stats alone.
            if (from == 0) {
                if (ranks != null) payload.put("rankSnapshot", ranks);
                if (online != null) payload.put("online", online);
                if (staff != null) payload.put("staff", staff);
                if (countdowns != null) payload.put("countdowns", countdowns);
            }
            // If a later batch throws, the batches before it have already been posted and the rest
            // are not sent.
            JsonObject reply = api.post("/api/minecraft/sync", payload);
            // Vote links come only from the first reply.
            if (from == 0 && plugin.votes() != null) plugin.votes().setWebsiteLinks(reply);
            from = to;
        } while (from < players.size());
        if (config.debug()) {
            plugin.getLogger().info("[debug] synced " + players.size() + " player stat(s)"
                    + (staff != null ? ", " + staff.size() + " staff" : "")
                    + (countdowns != null ? ", " + countdowns.size() + " countdown(s)" : ""));
        }
    }

    /**
     * Pushes stats for every player the server has ever seen (offline included),
     * one-shot. Stats are read over several main-thread ticks so a large server
     * doesn't freeze, then sent in batches. Staff, countdowns and the online list
     * are NOT included; the regular timer carries those.
     */
    public void backfill(Consumer<String> report) {
        OfflinePlayer[] everyone = Bukkit.getOfflinePlayers();
        List<Map<String, Object>> rows = new ArrayList<>(everyone.length);
        report.accept("Reading stats for " + everyone.length + " player(s)...");
        new BukkitRunnable() {
            private int index = 0;

            @Override
            public void run() {
                // For example, 250 players are read over three ticks: 100, 100 and 50.
                int end = Math.min(everyone.length, index + BACKFILL_PER_TICK);
                for (; index < end; index++) {
                    OfflinePlayer p = everyone[index];
                    // Players with no known name produce no row, so rows.size() can be smaller
                    // than the count reported above.
                    if (p.getName() != null) rows.add(statsOf(p)); // skip unknown names
                }
                if (index < everyone.length) return; // keep draining on the next tick
                // Cancel before handing off, so this timer does not run again and touch rows while
                // the async send reads it.
                cancel();
                // Network I/O off the main thread.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        // Null staff, countdowns, online and ranks leave those keys out, so a
                        // backfill does not replace them on the site.
                        send(rows, null, null, null, null);
                        report.accept("Sent " + rows.size() + " player(s) to the website.");
                    } catch (ApiException e) {
                        report.accept("Backfill failed: " + e.getMessage());
                    }
                });
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Runs {@code supplier} on the Bukkit main thread and returns its result,
     * blocking the (async) caller. Runs inline when already on the main thread.
     * Bounded by a timeout so a stalled server tick can't hang the sync task forever.
     */
    private <T> T callOnMainThread(Supplier<T> supplier) throws Exception {
        // Running inline avoids blocking the main thread while it waits for a task queued on that
        // same thread.
        if (Bukkit.isPrimaryThread()) return supplier.get();
        CompletableFuture<T> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable t) {
                // Catch Error too (not just Exception): if this never completes,
                // the async caller blocks in get() for the full 15s timeout.
                future.completeExceptionally(t);
            }
        });
        // On timeout this throws TimeoutException, and the queued task is not cancelled, so it may
        // still run later. An exception thrown by the supplier surfaces as an ExecutionException.
        return future.get(15, TimeUnit.SECONDS);
    }

    // ===== status =====

    public long lastSyncAt() {
        return lastSyncAt;
    }

    public String lastError() {
        return lastError;
    }

    public boolean economyAvailable() {
        return vault.available();
    }
}
