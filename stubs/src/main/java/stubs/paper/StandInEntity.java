// Stand-in for an entity in the world (the base of the text display): implements the Paper API's Entity.
package stubs.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

abstract class StandInEntity implements Entity {
    final UUID uuid = UUID.randomUUID();
    final StandInWorld world;
    Location location;
    volatile boolean valid = true;
    private boolean persistent = true;
    private final DataContainer data = new DataContainer();
    final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    StandInEntity(StandInWorld world, Location location) {
        this.world = world;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ());
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isValid() { return valid; }

    @Override
    public void remove() {
        valid = false;
        world.entities.remove(this);
    }

    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    @Override public void sendMessage(String message) {}
    @Override public void sendMessage(Component message) {}
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isOp() { return false; }

    /** A fixed metadata value, read the way the Paper API reads one. */
    record Meta(Object value) implements MetadataValue {
        @Override
        public boolean asBoolean() {
            if (value instanceof Boolean b) return b;
            if (value instanceof Number n) return n.intValue() != 0;
            if (value instanceof String s) return Boolean.parseBoolean(s);
            return value != null;
        }
    }

    /** Persistent data: primitive values by key. */
    static final class DataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
        private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, type.toPrimitive(value, this));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getPrimitiveType().isInstance(values.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            // A value stored under the key with a different primitive type gives null here.
            // Paper's container throws IllegalArgumentException in that case and gives null only
            // when the key is absent.
            return type.getPrimitiveType().isInstance(v) ? type.fromPrimitive(type.getPrimitiveType().cast(v), this) : null;
        }

        @Override public PersistentDataAdapterContext getAdapterContext() { return this; }
        @Override public PersistentDataContainer newPersistentDataContainer() { return new DataContainer(); }
    }
}
