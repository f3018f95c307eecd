package com.sylerex.store.delivery;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.StoreConfig;
import com.sylerex.store.api.ApiException;
import com.sylerex.store.api.StoreApiClient;
import com.sylerex.store.libs.gson.JsonArray;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the pull-based delivery loop: polls the store for work, runs the command
 * batch on the server thread, then reports the outcome. Each job resolves one of
 * two ways — complete (everything ran) or fail (either "waiting for the player",
 * or an error recorded with the per-command results).
 */
public final class DeliveryService {

  private final FracturedStorePlugin plugin;
  private final StoreConfig config;
  private final StoreApiClient api;

  private BukkitTask pollTask;
  private final AtomicBoolean polling = new AtomicBoolean(false);
  private final AtomicInteger deliveredCount = new AtomicInteger();
  private final AtomicInteger failedCount = new AtomicInteger();
  private volatile long lastPollAt = 0L;
  private volatile String lastError = null;
  private volatile boolean lastPollOk = false;

  /**
   * After a non-retryable poll failure, polling stands down until this time so the
   * loop does not keep sending a request that cannot succeed until config.yml is fixed.
   */
  private volatile long backoffUntil = 0L;
  private static final long NON_RETRYABLE_BACKOFF_MS = 60_000L;

  public DeliveryService(FracturedStorePlugin plugin, StoreConfig config, StoreApiClient api) {
    this.plugin = plugin;
    this.config = config;
    this.api = api;
  }

  public void start() {
    // Cancelling first means calling start again replaces the timer instead of adding a second
    // one.
    stop();
    // There are 20 ticks per second, so 30 s gives 600 ticks. The first run waits 100 ticks (5 s).
    long ticks = config.pollIntervalSeconds() * 20L;
    pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::pollSafely, 100L, ticks);
  }

  public void stop() {
    if (pollTask != null) {
      pollTask.cancel();
      pollTask = null;
    }
  }

  /** Kick off an immediate poll outside the scheduled cycle. */
  public void pollNow() {
    Bukkit.getScheduler().runTaskAsynchronously(plugin, this::pollSafely);
  }

  private void pollSafely() {
    // The backoff is checked before taking the flag, and it lifts only once the clock passes
    // backoffUntil.
    if (System.currentTimeMillis() < backoffUntil) return;
    // A call that loses this race is dropped, not queued, so overlapping timer ticks and pollNow
    // calls never run two polls at once.
    if (!polling.compareAndSet(false, true)) return; // a poll is already in flight
    try {
      poll();
    } catch (ApiException e) {
      lastPollOk = false;
      lastError = e.getMessage();
      if (!e.isRetryable()) {
        // The pause lasts 60 000 ms from the failed attempt. Later calls inside that window return
        // at once.
        backoffUntil = System.currentTimeMillis() + NON_RETRYABLE_BACKOFF_MS;
        plugin.getLogger().severe("Store delivery is not working: " + e.getMessage());
        plugin.getLogger().severe("Pausing polling for 60s. Fix config.yml, then run: /fracturedstore reload");
      } else {
        plugin.getLogger().warning("Delivery poll failed (will retry): " + e.getMessage());
      }
    } catch (Exception e) {
      // Catch everything so one bad poll is recorded and logged rather than escaping the task.
      lastPollOk = false;
      lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
      plugin.getLogger().log(Level.SEVERE, "Unexpected error in the delivery poll", e);
    } finally {
      // The flag is released in finally because a flag left set after an exception would make
      // every later poll return at once.
      polling.set(false);
    }
  }

  private void poll() throws ApiException {
    List<String> online = onlinePlayerNames();
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("onlinePlayers", online.size());
    status.put("maxPlayers", Bukkit.getMaxPlayers());
    status.put("version", Bukkit.getVersion());
    status.put("pluginVersion", plugin.getPluginMeta().getVersion());
    String motd = PlainTextComponentSerializer.plainText().serialize(Bukkit.motd());
    // A blank MOTD is left out. A longer one keeps its first 256 chars.
    if (!motd.isBlank()) status.put("motd", motd.length() > 256 ? motd.substring(0, 256) : motd);

    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("onlinePlayers", online);
    payload.put("limit", config.batchSize());
    payload.put("status", status);

    JsonObject response = api.post("/api/minecraft/delivery/poll", payload);
    // These are set only after a successful post, so lastPollAt keeps the time of the last
    // success.
    lastPollAt = System.currentTimeMillis();
    lastPollOk = true;
    lastError = null;

    // 1) Broadcasts run first.
    if (response.has("broadcasts") && response.get("broadcasts").isJsonArray()) {
      BroadcastDisplay.showAll(plugin, response.getAsJsonArray("broadcasts"));
    }

    // 2) Server-level commands sent by the store.
    if (response.has("commands") && response.get("commands").isJsonArray()) {
      runServerCommands(response.getAsJsonArray("commands"));
    }

    // 3) Product purchases.
    if (!response.has("jobs") || !response.get("jobs").isJsonArray()) return;
    JsonArray jobs = response.getAsJsonArray("jobs");
    if (jobs.isEmpty()) return;

    if (config.debug()) plugin.getLogger().info("[debug] claimed " + jobs.size() + " job(s)");

    for (JsonElement element : jobs) {
      // A null job is skipped without reporting any outcome to the store.
      DeliveryJob job = DeliveryJob.from(element);
      if (job == null) {
        plugin.getLogger().warning("Skipping a delivery job the store sent in an unreadable form.");
        continue;
      }
      runJob(job);
    }
  }

  /**
   * Runs the server-level commands the store sent, as authored. Every one still passes
   * through {@link #rejectUnsafe(String)}, so a malicious or corrupted feed cannot smuggle
   * a line-injected second command.
   */
  private void runServerCommands(JsonArray entries) {
    for (JsonElement element : entries) {
      if (!element.isJsonObject()) continue;
      JsonObject entry = element.getAsJsonObject();
      // source appears only in log lines. It defaults to WEBSITE.
      String source = entry.has("source") ? entry.get("source").getAsString() : "WEBSITE";
      if (!entry.has("commands") || !entry.get("commands").isJsonArray()) continue;

      for (JsonElement line : entry.getAsJsonArray("commands")) {
        if (!line.isJsonPrimitive()) continue;
        String command = line.getAsString();

        // Server-level commands send no results back. A refused or failed line is only logged.
        String rejection = rejectUnsafe(command);
        if (rejection != null) {
          plugin.getLogger().severe("Refused a website command (" + source + "): " + rejection);
          continue;
        }

        CommandOutcome outcome = dispatchOnMainThread(command);
        plugin.getLogger().info("[" + source + "] ran '" + command + "'" + (outcome.success() ? "" : " - " + outcome.error()));
      }
    }
  }

  private void runJob(DeliveryJob job) {
    if (job.requiresOnline() && !isOnline(job.username())) {
      reportWaitingForPlayer(job);
      return;
    }
    // A job with no steps is reported complete, but it is not counted in deliveredCount and is not
    // announced.
    if (job.steps().isEmpty()) {
      report(job, true, "No commands to run.", List.of());
      return;
    }

    List<Map<String, Object>> results = new ArrayList<>();
    boolean allOk = true;
    String firstError = null;

    for (DeliveryJob.Step step : job.steps()) {
      if (step.delaySeconds() > 0) {
        // Sleeping here holds the polling flag, so no other poll starts until every job in this
        // batch finishes. For example, a 120 s delay with a cap of 30 waits 30 s.
        int wait = Math.min(step.delaySeconds(), config.commandDelayCapSeconds());
        try {
          Thread.sleep(wait * 1000L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          allOk = false;
          firstError = "Server shut down part-way through this delivery.";
          break;
        }
      }

      // Re-check that the player is still here before each paid command. Once a command has run,
      // the job fails with its results instead of being parked, as a parked job is redelivered whole.
      if (job.requiresOnline() && !isOnline(job.username())) {
        if (results.isEmpty()) {
          reportWaitingForPlayer(job);
          return;
        }
        allOk = false;
        firstError = job.username() + " left part-way through this delivery; the remaining commands were not run.";
        break;
      }

      // Never dispatch a command that is visibly unsafe.
      String rejection = rejectUnsafe(step.command());
      if (rejection != null) {
        allOk = false;
        firstError = rejection;
        results.add(result(step.command(), false, rejection));
        plugin.getLogger().severe("Refused to run a store command: " + rejection);
        break;
      }

      CommandOutcome outcome = dispatchOnMainThread(step.command());
      results.add(result(step.command(), outcome.success(), outcome.error()));
      if (!outcome.success()) {
        allOk = false;
        // Only the first error is kept as the report message. Every step's own error stays in
        // results.
        if (firstError == null) firstError = outcome.error();
        break; // stop at the first failing command
      }
    }

    if (allOk) {
      deliveredCount.incrementAndGet();
      announce(job);
      report(job, true, "Delivered " + job.steps().size() + " command(s).", results);
    } else {
      failedCount.incrementAndGet();
      report(job, false, firstError == null ? "Delivery failed." : firstError, results);
    }
  }

  /**
   * Result of dispatching one console command. {@code Bukkit.dispatchCommand} returns false
   * when nothing handled the line — an unknown command, an absent plugin, a typo — which is
   * treated as a real failure rather than "maybe it ran".
   */
  private record CommandOutcome(boolean success, String error) {}

  private CommandOutcome dispatchOnMainThread(String command) {
    // dispatchCommand must run on the main thread and can throw; capture the result and
    // any exception together so the caller sees a structured outcome.
    CompletableFuture<CommandOutcome> future = new CompletableFuture<>();
    // Call this only off the server thread. The task runs only once the main thread is free, so a
    // caller on that thread would wait out the full 30 s and get a failure.
    Bukkit.getScheduler().runTask(plugin, () -> {
      try {
        boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        future.complete(ok
            ? new CommandOutcome(true, null)
            : new CommandOutcome(false, "The server does not recognise this command, or it returned failure: '"
                + command + "'. Check the command and that the plugin providing it is loaded."));
      } catch (Throwable t) {
        future.complete(new CommandOutcome(false,
            "Command threw " + t.getClass().getSimpleName() + ": " + (t.getMessage() == null ? "no message" : t.getMessage())));
      }
    });
    try {
      // A timeout does not cancel the scheduled task, so the command may still run after this has
      // returned a failure.
      return future.get(30, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      return new CommandOutcome(false, "Command did not finish within 30s — the server may be overloaded.");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new CommandOutcome(false, "Interrupted while running the command.");
    } catch (ExecutionException e) {
      return new CommandOutcome(false, "Command failed: " + e.getMessage());
    }
  }

  /**
   * A last-line check on a command before it is handed to the server as console.
   *
   * <p>Returns the reason to refuse, or {@code null} when the command is safe to run.
   */
  static String rejectUnsafe(String command) {
    if (command == null || command.isBlank()) {
      return "Command is empty.";
    }
    // A command of exactly 512 chars is allowed.
    if (command.length() > 512) {
      return "Command is longer than 512 characters, which is never legitimate here.";
    }
    // A newline or carriage return lets "say hi\nop evil" run as two commands from one line —
    // the classic console-injection. Control characters have no legitimate Minecraft use here.
    for (int i = 0; i < command.length(); i++) {
      char c = command.charAt(i);
      // Tab (0x09) is the only character below 0x20 let through. A newline, for example, is
      // reported as 0xa.
      if (c == '\n' || c == '\r' || c == '\0' || (c < 0x20 && c != '\t')) {
        return "Command contains a control character (0x" + Integer.toHexString(c) + ") and was refused.";
      }
    }
    // Commands are expected without a leading slash.
    if (command.startsWith("/")) {
      return "Command unexpectedly starts with '/': " + command;
    }
    return null;
  }

  private void reportWaitingForPlayer(DeliveryJob job) {
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("waitingForPlayer", true);
    payload.put("error", job.username() + " is not online; delivery will resume when they join.");
    try {
      // Parking uses the fail endpoint with waitingForPlayer true. failedCount is not incremented.
      api.post("/api/minecraft/delivery/" + job.id() + "/fail", payload);
      if (config.debug()) plugin.getLogger().info("[debug] job " + job.id() + " parked: player offline");
    } catch (ApiException e) {
      plugin.getLogger().warning("Could not park job " + job.id() + ": " + e.getMessage());
    }
  }

  private void report(DeliveryJob job, boolean success, String message, List<Map<String, Object>> results) {
    Map<String, Object> payload = new LinkedHashMap<>();
    // The cap is 500 chars for a success message and 1000 for an error.
    if (success) payload.put("message", truncate(message, 500));
    else {
      payload.put("error", truncate(message, 1000));
      // waitingForPlayer false tells the store this is a real failure, not a parked job.
      payload.put("waitingForPlayer", false);
    }
    // results is left out when empty, as in the no-steps completion.
    if (!results.isEmpty()) payload.put("results", results);

    String path = "/api/minecraft/delivery/" + job.id() + (success ? "/complete" : "/fail");
    try {
      api.post(path, payload);
      plugin.getLogger().info((success ? "Delivered " : "Failed ") + job.productName() + " to "
          + job.username() + " (order " + job.orderReference() + ")" + (success ? "" : ": " + message));
    } catch (ApiException e) {
      plugin.getLogger().severe("Ran delivery for order " + job.orderReference()
          + " but could not report it to the store: " + e.getMessage());
      // The counters and announcement have already happened by this point, so a repeated job would
      // count again.
      plugin.getLogger().severe("The store will retry this job when its lease expires, which may repeat the commands above.");
    }
  }

  private Map<String, Object> result(String command, boolean success, String error) {
    Map<String, Object> entry = new LinkedHashMap<>();
    // The command and its error are each cut to 300 chars.
    entry.put("command", truncate(command, 300));
    entry.put("success", success);
    if (error != null) entry.put("error", truncate(error, 300));
    return entry;
  }

  private void announce(DeliveryJob job) {
    if (!config.announceToPlayer()) return;
    // This is not awaited. The player is looked up again because they may have left by the time it
    // runs.
    Bukkit.getScheduler().runTask(plugin, () -> {
      Player player = Bukkit.getPlayerExact(job.username());
      if (player != null && player.isOnline()) {
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.deliveryMessage()));
      }
    });
  }

  // ---------------------------------------------------------------- helpers ----

  /** Names seen online, used to scope the poll. Resolved on the main thread. */
  private List<String> onlinePlayerNames() {
    return callOnMainThread(() -> {
      List<String> names = new ArrayList<>();
      for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
      return names;
    }, List.of());
  }

  private boolean isOnline(String username) {
    return callOnMainThread(() -> {
      Player player = Bukkit.getPlayerExact(username);
      return player != null && player.isOnline();
    }, false);
  }

  /** Run a value-returning callback on the server thread and wait for the result. */
  private <T> T callOnMainThread(Supplier<T> supplier, T fallback) {
    // On the main thread the supplier runs directly, because scheduling and then waiting would
    // block on itself.
    if (Bukkit.isPrimaryThread()) return supplier.get();
    CompletableFuture<T> future = new CompletableFuture<>();
    Bukkit.getScheduler().runTask(plugin, () -> {
      try {
        future.complete(supplier.get());
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    });
    try {
      // Any failure returns the fallback, including a throwing supplier or the 10 s timeout. That
      // fallback is an empty name list, or false for isOnline, which parks the job as waiting.
      return future.get(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return fallback;
    } catch (Exception e) {
      return fallback;
    }
  }

  private static String truncate(String value, int max) {
    if (value == null) return null;
    // Lengths count UTF-16 chars. A 600-char value with max 500 keeps its first 500.
    return value.length() <= max ? value : value.substring(0, max);
  }

  // ------------------------------------------------------------------ stats ----

  public int deliveredCount() { return deliveredCount.get(); }
  public int failedCount() { return failedCount.get(); }
  public long lastPollAt() { return lastPollAt; }
  public boolean lastPollOk() { return lastPollOk; }
  public String lastError() { return lastError; }
  /** True while polling is paused after a non-retryable error. */
  public boolean isBackedOff() { return System.currentTimeMillis() < backoffUntil; }
}
