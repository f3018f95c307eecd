// Stand-in for the Paper API's PersistentDataHolder: only what the plugin calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
