// Stand-in for the Paper API's OfflinePlayer: only what the plugin calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    long getFirstPlayed();
    int getStatistic(Statistic statistic);
    boolean isOp();
}
