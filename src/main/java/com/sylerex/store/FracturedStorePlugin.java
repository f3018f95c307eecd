/*
 * Brings the plugin up and down. onEnable builds the link file and the hologram and menu managers
 * first. load() then reads the configuration and, only when it is usable, creates the API client
 * and starts the delivery and sync services. After that, commands, moderation, votes and listeners
 * are registered whether or not load() succeeded. reload() can rerun load(), which stops and
 * replaces only the delivery and sync services; the other components are created once per enable.
 * apiClient, deliveryService and syncService can be null whenever the configuration is unusable,
 * which callers can check through isReady().
 */
package com.sylerex.store;

import com.sylerex.store.api.StoreApiClient;
import com.sylerex.store.command.FracturedStoreCommand;
import com.sylerex.store.command.FsVoteCommand;
import com.sylerex.store.command.HoloCommand;
import com.sylerex.store.command.LinkAccountCommand;
import com.sylerex.store.command.LinkServerCommand;
import com.sylerex.store.command.MenuCommand;
import com.sylerex.store.command.StoreCommand;
import com.sylerex.store.command.VoteCommand;
import com.sylerex.store.delivery.DeliveryService;
import com.sylerex.store.holo.HologramManager;
import com.sylerex.store.link.LinkFile;
import com.sylerex.store.listener.CommunityReporter;
import com.sylerex.store.listener.PlayerJoinListener;
import com.sylerex.store.listener.PlayerQuitListener;
import com.sylerex.store.menu.MenuListener;
import com.sylerex.store.menu.MenuManager;
import com.sylerex.store.mod.ModerationService;
import com.sylerex.store.sync.SyncService;
import com.sylerex.store.vote.VoteMenu;
import com.sylerex.store.vote.VoteService;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point of the plugin. Keeps lifecycle concerns only: wiring the store
 * API, the delivery loop, the website sync and the commands, and tearing them
 * all down again on disable.
 */
public final class FracturedStorePlugin extends JavaPlugin {

    /**
     * Replaced on every load(). It is assigned even when unusable, so its problems() stay readable
     * afterwards.
     */
    private StoreConfig storeConfig;
    /**
     * Null until a load() succeeds, and set back to null when a later load() finds the
     * configuration unusable.
     */
    private StoreApiClient apiClient;
    /**
     * Stopped and cleared at the start of every load(), so it stays null after a failed load.
     */
    private DeliveryService deliveryService;
    private SyncService syncService;
    private HologramManager holograms;
    private MenuManager menus;
    private LinkFile linkFile;
    private VoteService votes;
    private ModerationService moderation;
    private VoteMenu voteMenu;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so getConfig() in load() has
        // values to read.
        saveDefaultConfig();

        // Must exist before load(), which reads link data from it on every call.
        linkFile = new LinkFile(this);

        // Created before load() because load() passes it to the SyncService. The onChange callback
        // reads syncService when it fires, so it reaches whichever sync service the latest load()
        // built and does nothing while there is none.
        holograms = new HologramManager(this);
        // Push a sync the moment a hologram setting changes.
        holograms.onChange(() -> { if (syncService != null) { syncService.syncNow(); } });
        holograms.start();
        // In-game store browser; starts before the API client exists.
        menus = new MenuManager(this);
        menus.start();
        getServer().getPluginManager().registerEvents(
            new MenuListener(menus), this);
        // A failed load does not abort enabling: commands, moderation, votes and listeners still
        // register below, and only the store services are missing.
        if (!load()) {
            getLogger().severe("FracturedStore is not configured; deliveries are paused.");
        }

        registerCommand("fracturedstore", new FracturedStoreCommand(this));
        registerCommand("setholo", new HoloCommand(this));
        registerCommand("menu", new MenuCommand(this));
        registerCommand("linkaccount", new LinkAccountCommand(this));
        registerCommand("linkserver", new LinkServerCommand(this));
        registerCommand("fsvote", new FsVoteCommand(this));
        registerCommand("vote", new VoteCommand(this));
        registerCommand("store", new StoreCommand(this));

        // In-game punishments.
        moderation = new ModerationService(this);
        getServer().getPluginManager().registerEvents(moderation, this);
        // Each of the four punishment command names is routed to moderation.commands(), registered
        // through the same helper as the other commands.
        for (String name : new String[]{"ban", "tempban", "warn", "unban"}) {
            registerCommand(name, moderation.commands());
        }
        moderation.start();

        votes = new VoteService(this);
        votes.start();
        voteMenu = new VoteMenu(this);
        getServer().getPluginManager().registerEvents(voteMenu, this);

        getServer().getPluginManager().registerEvents(
                new PlayerJoinListener(this), this);

        getServer().getPluginManager().registerEvents(
                new PlayerQuitListener(this), this);
        new CommunityReporter(this).start();

        getLogger().info("FracturedStore " + getPluginMeta().getVersion() + " enabled.");
    }

    /**
     * The intersection bound lets one object be passed as both executor and tab completer. A name
     * absent from plugin.yml makes getCommand return null; this is logged and enabling carries on
     * with the next command.
     */
    private <T extends CommandExecutor & TabCompleter> void registerCommand(String name, T executor) {
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(executor);
            // The same class serves both execution and tab completion.
            command.setTabCompleter(executor);
        } else {
            getLogger().severe("The '" + name + "' command is missing from plugin.yml.");
        }
    }

    @Override
    public void onDisable() {
        // The delivery and sync services are null whenever the last load() failed, so each stop is
        // guarded.
        if (moderation != null) moderation.stop();
        if (votes != null) votes.stop();
        if (deliveryService != null) deliveryService.stop();
        if (syncService != null) syncService.stop();
        if (holograms != null) holograms.stop();
        if (menus != null) menus.stop();
        getLogger().info("FracturedStore disabled.");
    }

    /**
     * (Re)reads the configuration and (re)builds the API client and the
     * delivery and sync services. Called at startup and from reload().
     */
    public boolean load() {
        // Old services are stopped before new ones are built, so two delivery or sync schedules
        // never run side by side. After a failed load they stay stopped and null.
        if (deliveryService != null) {
            deliveryService.stop();
            deliveryService = null;
        }
        if (syncService != null) {
            syncService.stop();
            syncService = null;
        }

        // Link data from the link file is passed along. StoreConfig uses config.yml's api.* keys
        // when it is null.
        storeConfig = new StoreConfig(getConfig(), linkFile.read());
        if (!storeConfig.isUsable()) {
            storeConfig.problems().forEach(problem -> getLogger().severe("config.yml: " + problem));
            // Clearing the client makes isReady() false, so callers can tell the store is offline
            // until a later load() succeeds.
            apiClient = null;
            return false;
        }

        // The client is built first because both services take it, and they share this one
        // instance.
        apiClient = new StoreApiClient(storeConfig, getLogger());
        deliveryService = new DeliveryService(this, storeConfig, apiClient);
        deliveryService.start();

        syncService = new SyncService(this, storeConfig, apiClient, holograms);
        syncService.start();
        getLogger().info("Store: " + storeConfig.apiUrl() + " (key " + storeConfig.maskedKeyId()
            + ", polling every " + storeConfig.pollIntervalSeconds() + "s"
            + (storeConfig.syncEnabled() ? ", website sync every " + storeConfig.syncIntervalSeconds() + "s" : "") + ")");
        return true;
    }

    /** Reloads config.yml and rebuilds every scheduler. */
    public boolean reload() {
        // Must come first, so getConfig() inside load() returns the freshly read file.
        reloadConfig();
        // Votes and hologram appearance are refreshed even when load() then fails.
        if (votes != null) votes.start();
        if (holograms != null) holograms.reloadAppearance();
        boolean loaded = load();
        // After load(), so the catalogue is fetched with the new API client.
        if (menus != null) menus.reload();
        return loaded;
    }

    public LinkFile linkFile() { return linkFile; }

    public VoteService votes() { return votes; }

    public VoteMenu voteMenu() { return voteMenu; }

    public MenuManager menus() { return menus; }

    public StoreConfig storeConfig() {
        return storeConfig;
    }

    public StoreApiClient apiClient() {
        return apiClient;
    }

    public DeliveryService deliveryService() {
        return deliveryService;
    }

    public SyncService syncService() {
        return syncService;
    }

    public HologramManager holograms() {
        return holograms;
    }

    /**
     * True only after a successful load(), because a failed load leaves both fields null.
     */
    public boolean isReady() {
        return apiClient != null && deliveryService != null;
    }
}
