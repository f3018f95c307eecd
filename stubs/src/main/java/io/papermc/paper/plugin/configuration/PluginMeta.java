// Stand-in for the Paper API's PluginMeta: only what the plugin calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
