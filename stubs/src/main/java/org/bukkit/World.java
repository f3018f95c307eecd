// Stand-in for the Paper API's World: only what the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) throws IllegalArgumentException;
    boolean isChunkLoaded(int x, int z);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
}
