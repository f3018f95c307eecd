// Stand-in for the Paper API's Entity: only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean isValid();
    void remove();
    void setPersistent(boolean persistent);
    boolean isPersistent();
}
