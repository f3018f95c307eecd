// Stand-in for the Paper API's Listener: only what the plugin calls.
package org.bukkit.event;

public interface Listener {
}
