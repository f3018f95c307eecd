package com.sylerex.store.holo;

import java.time.Instant;

import org.bukkit.entity.TextDisplay;

/**
 * A time-based countdown hologram: a Paper {@link TextDisplay} that reads
 * "Weekly Sale — 5d 3h 12m 4s" while it counts down, and a finish message
 * once the end moment passes.
 *
 * <ul>
 *   <li>Exactly one entity per countdown, shared by every player nearby.</li>
 *   <li>The display is only spawned while its chunk is loaded.</li>
 *   <li>Text is only pushed to the entity when the rendered string actually
 *       changes (once per second at most).</li>
 *   <li>Entities are non-persistent: registration with the plugin is what
 *       keeps them, not the world file.</li>
 * </ul>
 */
public final class CountdownHologram {

    /** Smallest allowed display scale. */
    public static final float MIN_SCALE = 0.25f;
    /** Largest allowed display scale. */
    public static final float MAX_SCALE = 10f;

    private final String id;

    private String title;
    private Instant endsAt;

    private String world;
    private double x;
    private double y;
    private double z;

    private float scale;
    private boolean showOnWeb;
    private boolean finishAnnounced;

    /** Runtime-only: the live entity, null while unloaded or removed. */
    private TextDisplay display;
    /** Runtime-only: the last string actually pushed to the entity. */
    private String lastRendered;

    /**
     * Scale is clamped on the way in, so a value read from holograms.yml or typed by a player
     * always ends up within MIN_SCALE to MAX_SCALE.
     */
    public CountdownHologram(String id, String title, Instant endsAt, String world,
                             double x, double y, double z, float scale, boolean showOnWeb) {
        this.id = id;
        this.title = title;
        this.endsAt = endsAt;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = clampScale(scale);
        this.showOnWeb = showOnWeb;
    }

    public static float clampScale(float value) {
        // Math.max and Math.min both return NaN for a NaN input, so without this check NaN would
        // pass straight through the clamp. NaN falls back to 1 instead.
        if (Float.isNaN(value)) return 1f;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, value));
    }

    public boolean isFinished(Instant now) {
        // The check is inclusive: at exactly endsAt the countdown already counts as finished.
        return !now.isBefore(endsAt);
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public Instant endsAt() {
        return endsAt;
    }

    public String world() {
        return world;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float scale() {
        return scale;
    }

    public boolean showOnWeb() {
        return showOnWeb;
    }

    public boolean finishAnnounced() {
        return finishAnnounced;
    }

    TextDisplay display() {
        return display;
    }

    String lastRendered() {
        return lastRendered;
    }

    public void title(String title) {
        this.title = title;
        // Clearing the cached string makes the next render push the text even if the rendered
        // result happens to be unchanged.
        this.lastRendered = null;
    }

    public void scale(float scale) {
        this.scale = clampScale(scale);
    }

    public void showOnWeb(boolean showOnWeb) {
        this.showOnWeb = showOnWeb;
    }

    public void finishAnnounced(boolean value) {
        this.finishAnnounced = value;
    }

    public void endsAt(Instant endsAt) {
        this.endsAt = endsAt;
        // A new end time re-arms the finish broadcast, so a countdown that is extended and then
        // runs out again is announced again.
        this.finishAnnounced = false;
        this.lastRendered = null;
    }

    /**
     * Only the stored position changes here. A live entity stays where it is until the caller
     * despawns it.
     */
    public void moveTo(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    void display(TextDisplay display) {
        this.display = display;
        // A newly attached entity has none of our text yet, so the cache is cleared to force the
        // first push.
        this.lastRendered = null;
    }

    void lastRendered(String value) {
        this.lastRendered = value;
    }
}
