// Stand-in for the Paper API's ServicePriority: only what the plugin calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
