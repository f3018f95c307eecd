// Stand-in for the Paper API's PersistentDataAdapterContext: only what the plugin calls.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
