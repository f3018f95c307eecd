// Stand-in for the Paper API's Plugin: only what the plugin calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    Logger getLogger();
    FileConfiguration getConfig();
    File getDataFolder();
    boolean isEnabled();
    Server getServer();
    PluginMeta getPluginMeta();
}
