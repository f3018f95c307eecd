// Stand-in for what the server remembers of a player (online or not): implements the Paper API's OfflinePlayer.
package stubs.paper;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

final class PlayerData implements OfflinePlayer {
    volatile String name;
    final UUID uuid;
    volatile boolean op;
    volatile long firstPlayed;
    final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    final StandInEntity.DataContainer data = new StandInEntity.DataContainer();
    volatile Location location;
    final StandInInventory inventory = new StandInInventory(null, 36, Component.text("Inventory"));

    PlayerData(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return Bukkit.getPlayer(uuid); }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public boolean isOp() { return op; }

    @Override
    public int getStatistic(Statistic statistic) {
        synchronized (stats) {
            // Every statistic reads its stored value or 0, including those that need a material or
            // entity type. For those, Bukkit throws IllegalArgumentException.
            return stats.getOrDefault(statistic, 0);
        }
    }

    void setStatistic(Statistic statistic, int value) {
        synchronized (stats) {
            stats.put(statistic, value);
        }
    }

    @Override
    public String toString() { return "OfflinePlayer{name=" + name + ", uuid=" + uuid + "}"; }
}
