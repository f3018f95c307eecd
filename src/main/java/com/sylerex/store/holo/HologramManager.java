package com.sylerex.store.holo;

import com.sylerex.store.FracturedStorePlugin;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * Owns every countdown hologram.
 *
 * <p>Placements are <em>data</em>, not world content. They live in
 * {@code holograms.yml} and a {@link TextDisplay} is materialised from that
 * data only while its chunk is loaded. Nothing is ever left in the world file,
 * so a crash cannot leave a display frozen at an old time forever.</p>
 *
 * <p><b>Startup order matters.</b> {@link #start()} removes leftover plugin
 * displays with a one-shot scan <em>before</em> loading the yml.</p>
 */
public final class HologramManager {

    /** Lowercase letters, digits, underscore and hyphen only, 1 to 32 chars. */
    public static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");

    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    private final FracturedStorePlugin plugin;
    private final File file;
    private final NamespacedKey tagKey;

    private final Map<String, CountdownHologram> countdowns = new LinkedHashMap<>();
    private BukkitTask ticker;
    private Runnable onChange = () -> {
    };

    // Appearance, re-read on reload.
    private List<String> lines = List.of("{title}", "{time}");
    private List<String> finishedLines = List.of("{title}", "&a&lLIVE NOW!");
    private String timeFormat = "&e{d}&7d &e{h}&7h &e{m}&7m &e{s}&7s";
    private String timeFormatNoDays = "&e{h}&7h &e{m}&7m &e{s}&7s";
    private String finishBroadcast = "";
    private Color background = Color.fromARGB(0x80, 0, 0, 0);
    private boolean shadow = true;
    private int lineWidth = 240;

    public HologramManager(FracturedStorePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "holograms.yml");
        this.tagKey = new NamespacedKey(plugin, "countdown");
    }

    /** Runs whenever the placement set changes, so the menu can refresh. */
    public void onChange(Runnable listener) {
        // A null listener is replaced with a no-op so that save() can always call it.
        this.onChange = listener == null ? () -> {
        } : listener;
    }

    /** Reads the appearance, cleans up leftovers, loads placements and starts the ticker. */
    public void start() {
        readAppearance(plugin.getConfig());
        // Clean up first, so an entry restored below starts from nothing.
        removeOrphans();
        load();
        // The task runs every 20 ticks, once per second at full tick rate, and the first run comes
        // one second after start.
        this.ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /** Stops the ticker and removes all live displays. */
    public void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Leave the world clean even though the entities are non-persistent.
        for (CountdownHologram c : countdowns.values()) {
            despawn(c);
        }
    }

    /**
     * Re-reads the appearance. A change to background, shadow or line width
     * only alters newly spawned entities, so live ones are cycled — they follow
     * their placement data and re-materialise immediately.
     */
    public void reloadAppearance() {
        readAppearance(plugin.getConfig());
        for (CountdownHologram c : countdowns.values()) {
            despawn(c);
        }
        tick();
    }

    // ------------------------------------------------------------------ load

    private void load() {
        // Clearing first makes a missing file or section load as an empty set.
        countdowns.clear();
        if (!file.exists()) {
            return;
        }
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection section = yaml.getConfigurationSection("countdowns");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            final ConfigurationSection c = section.getConfigurationSection(id);
            if (c == null || !ID.matcher(id).matches()) {
                continue;
            }
            // A missing ends-at reads as 0, the epoch, so that entry is already finished. Unless
            // finish-announced is true, the first tick broadcasts for it.
            final CountdownHologram holo = new CountdownHologram(
                    id,
                    c.getString("title", id),
                    Instant.ofEpochSecond(c.getLong("ends-at")),
                    c.getString("world", "world"),
                    c.getDouble("x"), c.getDouble("y"), c.getDouble("z"),
                    (float) c.getDouble("scale", 1D),
                    c.getBoolean("show-on-web", true));
            holo.finishAnnounced(c.getBoolean("finish-announced", false));
            countdowns.put(id, holo);
        }
        plugin.getLogger().info("Loaded " + countdowns.size() + " countdown hologram(s).");
    }

    /** Writes the current placement set to disk and notifies listeners. */
    public void save() {
        // The file is rebuilt from the map each time, so deleted entries drop out of it.
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Countdown holograms. Managed with /setholo — editing by hand is fine",
                "while the server is stopped. ends-at is Unix seconds."));
        for (CountdownHologram c : countdowns.values()) {
            final String p = "countdowns." + c.id() + ".";
            yaml.set(p + "title", c.title());
            yaml.set(p + "ends-at", c.endsAt().getEpochSecond());
            yaml.set(p + "world", c.world());
            yaml.set(p + "x", round(c.x()));
            yaml.set(p + "y", round(c.y()));
            yaml.set(p + "z", round(c.z()));
            yaml.set(p + "scale", (double) c.scale());
            yaml.set(p + "show-on-web", c.showOnWeb());
            yaml.set(p + "finish-announced", c.finishAnnounced());
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save holograms.yml", e);
        }
        // Listeners are notified even when writing the file failed.
        onChange.run();
    }

    private static double round(double v) {
        // Coordinates are kept to three decimals, so 12.34567 is saved as 12.346.
        return Math.round(v * 1000D) / 1000D;
    }

    // ------------------------------------------------------------- mutations

    public CountdownHologram get(String id) {
        return countdowns.get(id);
    }

    public Collection<CountdownHologram> all() {
        // This returns a snapshot, so callers can iterate over it while placements are created or
        // deleted.
        return List.copyOf(countdowns.values());
    }

    public CountdownHologram create(String id, String title, Instant endsAt,
                                    Location at, float scale) {
        // Re-creating an existing id replaces it.
        final CountdownHologram previous = countdowns.remove(id);
        // The old entity must be removed here. Once the map entry is replaced, nothing holds its
        // reference and it would stay in the world.
        if (previous != null) {
            despawn(previous);
        }
        final CountdownHologram holo = new CountdownHologram(id, title, endsAt,
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), scale, true);
        countdowns.put(id, holo);
        save();
        ensureSpawned(holo, Instant.now());
        return holo;
    }

    public boolean delete(String id) {
        final CountdownHologram holo = countdowns.remove(id);
        if (holo == null) {
            return false;
        }
        despawn(holo);
        save();
        return true;
    }

    /** Moves a placement. Persists, and takes effect this second. */
    public void move(CountdownHologram holo, Location to) {
        // Despawning comes first because ensureSpawned returns early while a valid entity exists,
        // which would leave the display at the old spot.
        despawn(holo);
        holo.moveTo(to.getWorld().getName(), to.getX(), to.getY(), to.getZ());
        save();
        ensureSpawned(holo, Instant.now());
    }

    public void resize(CountdownHologram holo, float scale) {
        holo.scale(scale);
        // The live entity is rescaled in place. If it isn't spawned, ensureSpawned applies the new
        // scale when it creates it.
        applyScale(holo);
        save();
    }

    public void changed(CountdownHologram holo) {
        save();
        // Callers change the hologram through its setters and then call this. Title and end-time
        // setters clear the cache, so the new text is shown immediately.
        render(holo, Instant.now());
    }

    // ------------------------------------------------------------------ tick

    private void tick() {
        final Instant now = Instant.now();
        for (CountdownHologram holo : countdowns.values()) {
            // Announce each finished countdown once only.
            if (holo.isFinished(now) && !holo.finishAnnounced()) {
                holo.finishAnnounced(true);
                announceFinish(holo);
                // The flag is saved at once so that a restart does not broadcast the same finish
                // again.
                save();
            }
            if (!ensureSpawned(holo, now)) continue;
            render(holo, now);
        }
    }

    /**
     * Materialises the entity if its chunk is loaded and it is missing.
     *
     * @return true only while the display is alive — i.e. the chunk is loaded
     *         and the entity could be created
     */
    private boolean ensureSpawned(CountdownHologram holo, Instant now) {
        final TextDisplay existing = holo.display();
        if (existing != null && existing.isValid()) {
            return true;
        }
        // Reference went stale (unload, chunk churn) — forget it.
        holo.display(null);

        final World world = Bukkit.getWorld(holo.world());
        if (world == null) {
            return false;
        }
        // The coordinate is floored before the shift so negative positions land in the right
        // chunk. For example, x = -0.5 floors to -1, which is chunk -1, whereas a plain cast would
        // give 0, which is chunk 0.
        final int cx = (int) Math.floor(holo.x()) >> 4;
        final int cz = (int) Math.floor(holo.z()) >> 4;
        // No chunk loaded, no entity exists.
        if (!world.isChunkLoaded(cx, cz)) {
            return false;
        }

        final Location at = new Location(world, holo.x(), holo.y(), holo.z());
        // The consumer configures the entity before it is added to the world.
        final TextDisplay display = world.spawn(at, TextDisplay.class, d -> {
            // Non-persistent means the display is never written to the chunk, and the tag set
            // below lets removeOrphans find any that survive anyway.
            d.setPersistent(false);
            d.setBillboard(Display.Billboard.CENTER);
            d.setAlignment(TextDisplay.TextAlignment.CENTER);
            d.setLineWidth(lineWidth);
            d.setShadowed(shadow);
            // Text is hidden behind blocks.
            d.setSeeThrough(false);
            // A null background means "none": the default background is turned off and a fully
            // transparent colour is set.
            if (background == null) {
                d.setDefaultBackground(false);
                d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            } else {
                d.setBackgroundColor(background);
            }
            d.getPersistentDataContainer().set(tagKey, PersistentDataType.STRING, holo.id());
        });
        holo.display(display);
        applyScale(holo);
        render(holo, now);
        return true;
    }

    private void applyScale(CountdownHologram holo) {
        final TextDisplay d = holo.display();
        if (d == null || !d.isValid()) {
            return;
        }
        final Transformation t = d.getTransformation();
        d.setTransformation(new Transformation(
                t.getTranslation(), t.getLeftRotation(),
                new Vector3f(holo.scale()), t.getRightRotation()));
    }

    private void render(CountdownHologram holo, Instant now) {
        final TextDisplay d = holo.display();
        if (d == null || !d.isValid()) {
            return;
        }
        final String text = renderText(holo, now);
        // Only push text to the entity when it actually changed.
        if (text.equals(holo.lastRendered())) {
            return;
        }
        d.text(LEGACY.deserialize(text));
        holo.lastRendered(text);
    }

    /** Package-private so tests can render without a server. */
    String renderText(CountdownHologram holo, Instant now) {
        final boolean done = holo.isFinished(now);
        // Finished holograms expand {time} to an empty string.
        final String time = done ? "" : formatTime(Duration.between(now, holo.endsAt()));
        final List<String> out = new ArrayList<>();
        for (String line : (done ? finishedLines : lines)) {
            out.add(line
                    .replace("{title}", holo.title())
                    .replace("{time}", time)
                    .replace("{id}", holo.id()));
        }
        return String.join("\n", out);
    }

    private String formatTime(Duration remaining) {
        // Remaining time is truncated to whole seconds, so with 0.9 s left it shows 00s.
        long s = Math.max(0, remaining.getSeconds());
        final long d = s / 86_400;
        s %= 86_400;
        final long h = s / 3600;
        s %= 3600;
        final long m = s / 60;
        s %= 60;

        // A day count earns its line; otherwise the day colour codes are noise.
        final String format = d > 0 ? timeFormat : timeFormatNoDays;
        // Days are not padded; hours, minutes and seconds are always two digits. 93,784 seconds
        // gives d=1, h=02, m=03, s=04.
        return format
                .replace("{d}", Long.toString(d))
                .replace("{h}", pad(h))
                .replace("{m}", pad(m))
                .replace("{s}", pad(s));
    }

    private static String pad(long v) {
        return v < 10 ? "0" + v : Long.toString(v);
    }

    /** Sends the finish broadcast. The display itself is left to render the finished lines. */
    private void announceFinish(CountdownHologram holo) {
        // Even when no message is sent, tick() has already marked the countdown as announced.
        if (finishBroadcast == null || finishBroadcast.isBlank()) {
            return;
        }
        final Component message = LEGACY.deserialize(
                finishBroadcast.replace("{title}", holo.title()).replace("{id}", holo.id()));
        Bukkit.broadcast(message);
    }

    /* ----------------------------------------------------------- lifecycle */

    private void despawn(CountdownHologram holo) {
        final TextDisplay d = holo.display();
        if (d != null && d.isValid()) {
            d.remove();
        }
        // The reference is cleared even when the entity is already gone, so the next ensureSpawned
        // starts fresh.
        holo.display(null);
    }

    /**
     * Scans every world once and removes all displays tagged by this plugin.
     */
    private void removeOrphans() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (TextDisplay d : world.getEntitiesByClass(TextDisplay.class)) {
                if (d.getPersistentDataContainer().has(tagKey, PersistentDataType.STRING)) {
                    d.remove();
                    removed++;
                }
            }
        }
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " leftover countdown display(s).");
        }
    }

    /* ---------------------------------------------------------- appearance */

    private void readAppearance(FileConfiguration cfg) {
        final List<String> l = cfg.getStringList("holograms.lines");
        // An empty or missing list keeps the current lines instead of blanking the display.
        if (!l.isEmpty()) lines = List.copyOf(l);

        final List<String> f = cfg.getStringList("holograms.finished-lines");
        if (!f.isEmpty()) finishedLines = List.copyOf(f);

        timeFormat = cfg.getString("holograms.time-format", timeFormat);
        timeFormatNoDays = cfg.getString("holograms.time-format-no-days", timeFormatNoDays);
        // Unlike the time formats, the broadcast falls back to empty, not to its previous value.
        finishBroadcast = cfg.getString("holograms.finish-broadcast", "");
        shadow = cfg.getBoolean("holograms.text-shadow", true);
        // The line width is clamped to 50 to 1000, so a value of 2000 becomes 1000.
        lineWidth = Math.max(50, Math.min(1000, cfg.getInt("holograms.line-width", 240)));
        background = parseArgb(cfg.getString("holograms.background", "#80000000"));
    }

    /**
     * {@code #AARRGGBB}, {@code #RRGGBB} (taken as fully opaque) or {@code none}
     * for a transparent background.
     */
    static Color parseArgb(String value) {
        if (value == null || value.equalsIgnoreCase("none") || value.isBlank()) {
            return null;
        }
        final String hex = value.startsWith("#") ? value.substring(1) : value;
        try {
            if (hex.length() == 6) {
                final int rgb = Integer.parseInt(hex, 16);
                // Six hex digits are treated as fully opaque, so "#00FF00" gives alpha 255, red 0,
                // green 255, blue 0.
                return Color.fromARGB(0xFF, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
            }
            if (hex.length() == 8) {
                // Eight digits are parsed as a long because values from 80000000 upward exceed
                // Integer.MAX_VALUE.
                final long argb = Long.parseLong(hex, 16);
                return Color.fromARGB(
                        (int) (argb >> 24 & 0xFF), (int) (argb >> 16 & 0xFF),
                        (int) (argb >> 8 & 0xFF), (int) (argb & 0xFF));
            }
        } catch (NumberFormatException ignored) {
            // Fall through to the default below.
        }
        // Unparseable values and any other length fall back to the same half-transparent black as
        // the built-in default.
        return Color.fromARGB(0x80, 0, 0, 0);
    }
}
