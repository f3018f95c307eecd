// Stand-in for a Paper server: loads plugins, ticks a main thread, reads console lines. Not a product: only what the plugin needs.
package stubs.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final Map<String, Consumer<String[]>> VERBS = new ConcurrentHashMap<>();

    final Scheduler scheduler = new Scheduler();
    final Plugins plugins = new Plugins(this);
    final Commands commands = new Commands(this);
    private final StandInWorld world = new StandInWorld("world");
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, PlayerData> known = new LinkedHashMap<>();
    private final File playersFile = new File("players.yml");
    private final ConsoleCommandSender console = new Console();
    private volatile Thread mainThread;
    private volatile boolean running = true;

    public static void main(String[] args) {
        System.setOut(Out.STREAM);
        System.setErr(Out.STREAM);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Out.severe("Uncaught exception in " + t.getName(), e));
        Thread.currentThread().setName("Server thread");
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.run();
    }

    /** Adds a console verb: {@code <name> <args...>} runs the handler on the main thread with the args after the verb. */
    public static void verb(String name, Consumer<String[]> handler) {
        VERBS.put(name.toLowerCase(Locale.ROOT), handler);
    }

    private void run() {
        mainThread = Thread.currentThread();
        Out.info("Starting " + getVersion() + " on port " + getPort());
        loadPlayers();
        plugins.loadAll();
        plugins.loadPhase();
        for (JavaPlugin p : plugins.plugins) plugins.enable(p);
        plugins.callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
        Out.info("Done! Type a command, or stop.");
        Thread reader = new Thread(this::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    // ---------------------------------------------------------------- console

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.stripLeading();
                if (line.isEmpty()) continue;
                String[] words = line.trim().split("\\s+");
                if (words[0].equalsIgnoreCase("join") && !VERBS.containsKey("join")) {
                    if (words.length < 2) Out.line("Usage: join <name>");
                    else join(words[1]);
                } else {
                    String l = line;
                    onMainAndWait(() -> console(l));
                }
            }
        } catch (IOException e) {
            Out.severe("Console input failed", e);
        }
        onMainAndWait(this::stop);
    }

    private void onMainAndWait(Runnable r) {
        FutureTask<Void> task = new FutureTask<>(r, null);
        scheduler.onMain(task);
        try {
            task.get();
        } catch (Exception e) {
            Out.severe("Console line failed", e.getCause() != null ? e.getCause() : e);
        }
    }

    /** One console line on the main thread: a verb of the stand-in, else a console command. */
    private void console(String raw) {
        String line = raw.stripTrailing();
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Consumer<String[]> custom = VERBS.get(verb);
        if (custom != null) {
            custom.accept(args);
            return;
        }
        switch (verb) {
            case "quit" -> withPlayer(args, 1, "quit <name>", p -> disconnect(p, true));
            case "op" -> {
                if (args.length < 1) {
                    Out.line("Usage: op <name>");
                    return;
                }
                data(args[0]).op = true;
                savePlayers();
                Out.line("Made " + args[0] + " a server operator");
            }
            case "as" -> withPlayer(args, 2, "as <name> <command line>", p -> {
                String cmd = line.substring(line.indexOf(args[0], 2) + args[0].length()).trim();
                if (!dispatchCommand(p, cmd)) p.sendMessage("Unknown command: " + label(cmd));
            });
            case "tab" -> withPlayer(args, 1, "tab <name> <partial line>", p -> {
                int at = raw.indexOf(args[0], 3) + args[0].length();
                String partial = at < raw.length() ? raw.substring(at + 1) : "";
                Out.line(("[tab] " + String.join(", ", commands.complete(p, partial))).trim());
            });
            case "tp" -> withPlayer(args, 4, "tp <name> <x> <y> <z>", p -> {
                try {
                    p.data.location = new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
                } catch (NumberFormatException e) {
                    Out.line("Usage: tp <name> <x> <y> <z>");
                }
            });
            case "click" -> withPlayer(args, 2, "click <name> <slot>", p -> {
                try {
                    click(p, Integer.parseInt(args[1]));
                } catch (NumberFormatException e) {
                    Out.line("Usage: click <name> <slot>");
                }
            });
            case "close" -> withPlayer(args, 1, "close <name>", StandInPlayer::closeInventory);
            case "displays" -> {
                List<String> lines = new ArrayList<>();
                for (StandInEntity e : world.entities) if (e instanceof StandInTextDisplay d && d.isValid()) lines.add(d.describe());
                Out.line(lines.isEmpty() ? "no displays" : String.join("\n", lines));
            }
            case "stat" -> {
                Statistic stat = args.length < 3 ? null : parseStat(args[1]);
                Integer n = args.length < 3 ? null : parseInt(args[2]);
                if (stat == null || n == null) {
                    Out.line("Usage: stat <name> <PLAYER_KILLS|DEATHS|PLAY_ONE_MINUTE|MOB_KILLS> <n>");
                    return;
                }
                data(args[0]).setStatistic(stat, n);
                savePlayers();
            }
            case "vanish" -> withPlayer(args, 1, "vanish <name>", p -> p.data.metadata.put("vanished", List.of(new StandInEntity.Meta(true))));
            case "stop" -> stop();
            default -> {
                if (!dispatchCommand(console, line)) Out.line("Unknown command: " + label(line));
            }
        }
    }

    private static String label(String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        return l.split(" ", 2)[0];
    }

    private static Statistic parseStat(String s) {
        try {
            return Statistic.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Integer parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void withPlayer(String[] args, int count, String usage, Consumer<StandInPlayer> action) {
        if (args.length < count) {
            Out.line("Usage: " + usage);
            return;
        }
        StandInPlayer p = (StandInPlayer) getPlayerExact(args[0]);
        if (p == null) Out.line(args[0] + " is not online");
        else action.accept(p);
    }

    private void stop() {
        if (!running) return;
        running = false;
        Out.info("Stopping server");
        List<JavaPlugin> list = new ArrayList<>(plugins.plugins);
        for (int i = list.size() - 1; i >= 0; i--) plugins.disable(list.get(i));
        savePlayers();
        Out.STREAM.flush();
        System.exit(0);
    }

    // ---------------------------------------------------------------- players

    /** Pre-login on an async thread (the console waits for it), then the join on the main thread. */
    private void join(String name) {
        if (getPlayerExact(name) != null) {
            Out.line(name + " is already online");
            return;
        }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, PlayerData.offlineUuid(name));
        try {
            scheduler.pool.submit(() -> plugins.callEvent(pre)).get();
        } catch (Exception e) {
            Out.severe("Pre-login of " + name + " failed", e);
        }
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            Out.line("[refused " + name + "] " + Out.oneLine(pre.kickMessage()));
            return;
        }
        onMainAndWait(() -> {
            // No PlayerLoginEvent is fired between pre-login and join. Plugins therefore cannot
            // see or override this full-server refusal, as they can in Paper through that event's
            // result.
            if (getOnlinePlayers().size() >= getMaxPlayers()) {
                Out.line("[refused " + name + "] The server is full!");
                return;
            }
            PlayerData data = data(name);
            data.name = name;
            if (data.firstPlayed == 0) data.firstPlayed = System.currentTimeMillis();
            if (data.location == null) data.location = new Location(world, 0, 64, 0);
            StandInPlayer player = new StandInPlayer(this, data);
            synchronized (online) {
                online.put(data.uuid, player);
            }
            savePlayers();
            plugins.callEvent(new PlayerJoinEvent(player));
            // The line is fixed. Unlike Paper, a join message set on the PlayerJoinEvent is not
            // what gets printed.
            Out.line(name + " joined the game");
        });
    }

    void kick(StandInPlayer p, Component reason) {
        if (!p.isOnline()) return;
        PlayerKickEvent event = new PlayerKickEvent(p, reason == null ? Component.empty() : reason);
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        Out.line("[kicked " + p.getName() + "] " + Out.oneLine(event.reason()));
        disconnect(p, true);
    }

    private void disconnect(StandInPlayer p, boolean closeInventory) {
        if (closeInventory) p.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(p));
        synchronized (online) {
            online.remove(p.data.uuid);
        }
        savePlayers();
        Out.line(p.getName() + " left the game");
    }

    private void click(StandInPlayer p, int raw) {
        StandInInventory.View v = p.view;
        if (v == null) {
            Out.line(p.getName() + " has no open inventory");
            return;
        }
        String before = v.render();
        InventoryClickEvent event = new InventoryClickEvent(v, raw);
        plugins.callEvent(event);
        Inventory clicked = event.getClickedInventory();
        // Any click that is not cancelled takes the whole stack out of the clicked slot. In Paper
        // the result depends on the click type and the cursor.
        if (!event.isCancelled() && clicked != null) {
            ItemStack item = clicked.getItem(event.getSlot());
            if (item != null && !item.getType().isAir()) {
                clicked.setItem(event.getSlot(), null);
                Out.line("[" + p.getName() + " took " + item.getType() + " from slot " + raw + "]");
            }
        }
        if (p.view == v) {
            String after = v.render();
            if (!after.equals(before)) Out.line(after);
        }
    }

    /** The remembered player of that name (any case), made when unknown. */
    private PlayerData data(String name) {
        synchronized (known) {
            for (PlayerData d : known.values()) if (name.equalsIgnoreCase(d.name)) return d;
            PlayerData d = new PlayerData(name, PlayerData.offlineUuid(name));
            known.put(d.uuid, d);
            return d;
        }
    }

    private void loadPlayers() {
        ConfigurationSection all = YamlConfiguration.loadConfiguration(playersFile).getConfigurationSection("players");
        if (all == null) return;
        for (String key : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(key);
            if (s == null) continue;
            try {
                PlayerData d = new PlayerData(s.getString("name"), UUID.fromString(key));
                d.firstPlayed = s.getLong("first-played");
                d.op = s.getBoolean("op");
                ConfigurationSection stats = s.getConfigurationSection("stats");
                if (stats != null) for (String st : stats.getKeys(false)) {
                    Statistic stat = parseStat(st);
                    if (stat != null) d.setStatistic(stat, stats.getInt(st));
                }
                known.put(d.uuid, d);
            } catch (IllegalArgumentException e) {
                Out.log("WARNING", null, "players.yml: skipping " + key + ": " + e.getMessage());
            }
        }
    }

    private void savePlayers() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Players the stand-in server has seen."));
        synchronized (known) {
            for (PlayerData d : known.values()) {
                String p = "players." + d.uuid + ".";
                yaml.set(p + "name", d.name);
                yaml.set(p + "first-played", d.firstPlayed);
                yaml.set(p + "op", d.op);
                for (Statistic s : Statistic.values()) if (d.getStatistic(s) != 0) yaml.set(p + "stats." + s.name(), d.getStatistic(s));
            }
        }
        try {
            yaml.save(playersFile);
        } catch (IOException e) {
            Out.severe("Could not save players.yml", e);
        }
    }

    // ------------------------------------------------------------- Server API

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public CommandMap getCommandMap() { return commands; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        if (name == null) return null;
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        synchronized (known) {
            for (PlayerData d : known.values()) if (d.firstPlayed > 0) out.add(d);
        }
        return out.toArray(new OfflinePlayer[0]);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        synchronized (known) {
            PlayerData d = known.get(id);
            return d != null ? d : new PlayerData(null, id);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        synchronized (known) {
            for (PlayerData d : known.values()) if (name.equalsIgnoreCase(d.name)) return d;
        }
        // An unknown name always gets the offline-mode UUID, without the profile lookup Paper can
        // make for it.
        return new PlayerData(name, PlayerData.offlineUuid(name));
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return commands.dispatch(sender, commandLine); }

    @Override
    public int broadcast(Component message) {
        // The message is printed once rather than sent to each player. The count is every online
        // player plus the console, with no check of the broadcast permission Paper uses to pick
        // recipients.
        Out.prefixed("[broadcast] ", Out.withUrls(message));
        return getOnlinePlayers().size() + 1;
    }

    @Override public List<World> getWorlds() { return List.of(world); }
    /**
     * Names are matched case-sensitively here, while Paper looks worlds up by lower-cased name.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * The limit is fixed at 20, while Paper reads it from the server's configuration.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public String getVersion() { return "StandIn-1.21 (Paper API stand-in)"; }
    @Override public Component motd() { return Component.text("A stand-in server"); }
    /**
     * The port is read from the server.port system property, default 25565, not from
     * server.properties as in Paper.
     */
    @Override public int getPort() { return Integer.getInteger("server.port", 25565); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, size, title);
    }

    /** Resends the command tree to every player (nothing to send in the stand-in). */
    @Override
    public void syncCommands() {
        for (Player p : getOnlinePlayers()) p.updateCommands();
    }

    /** The console: every permission, messages printed as plain lines. */
    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { Out.line(message); }
        @Override public void sendMessage(Component message) { Out.line(Out.plain(message)); }
        /**
         * This returns true even for permissions whose default is false. Paper's console, as an
         * operator, does not hold those unless they are granted.
         */
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    }
}
