// Stand-in for the one world, "world": implements the Paper API's World; every chunk is loaded, entities are not saved.
package stubs.paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

final class StandInWorld implements World {
    private final String name;
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }
    /**
     * Every chunk counts as loaded here, whatever the coordinates, unlike Paper, which reports
     * whether that chunk is actually loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // Only TextDisplay can be spawned here; any other class throws, while Paper spawns any
        // spawnable entity class.
        if (clazz != TextDisplay.class) throw new IllegalArgumentException("The stand-in world can only spawn TextDisplay, not " + clazz.getName());
        T entity = clazz.cast(new StandInTextDisplay(this, location));
        if (function != null) function.accept(entity);
        entities.add((StandInEntity) entity);
        return entity;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (StandInEntity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }
}
