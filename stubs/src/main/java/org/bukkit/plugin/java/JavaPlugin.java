// Stand-in for the Paper API's JavaPlugin: only what the plugin calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import stubs.paper.Description;

public abstract class JavaPlugin implements Plugin {
    private final Description description;
    private final File configFile;
    private FileConfiguration config;

    public JavaPlugin() {
        // Constructing a plugin directly works here, because claim invents a description named
        // after the class when none is pending. The real JavaPlugin constructor throws unless the
        // plugin's own plugin class loader creates the instance.
        this.description = Description.claim(getClass());
        this.configFile = new File(getDataFolder(), "config.yml");
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final Logger getLogger() { return description.logger(); }
    @Override public final File getDataFolder() { return description.dataFolder(); }
    @Override public final boolean isEnabled() { return description.isEnabled(); }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final PluginMeta getPluginMeta() { return description; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Only the file on disk is read. Bukkit also sets the jar's embedded config.yml as the
        // configuration's defaults, so here a key missing from the file has no default value
        // behind it.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
            // An existing file with replace false is kept silently here. Bukkit also logs a
            // warning saying the file already exists.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }

    /** A resource of this plugin's jar (or of the server's class path for a built-in plugin), or null. */
    public InputStream getResource(String filename) {
        return description.resource(filename);
    }

    /** The command declared in plugin.yml under this name or alias, or null. */
    public PluginCommand getCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand found = description.commands().get(key);
        if (found != null) return found;
        for (PluginCommand c : description.commands().values()) {
            for (String alias : c.getAliases()) if (alias.equalsIgnoreCase(key)) return c;
        }
        return null;
    }

    @Override
    public String toString() { return getName() + " v" + description.getVersion(); }
}
