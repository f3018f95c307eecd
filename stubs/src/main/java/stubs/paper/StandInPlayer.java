// Stand-in for an online player: implements the Paper API's Player, printing what the player would see.
package stubs.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

final class StandInPlayer implements Player {
    private final StandInServer server;
    final PlayerData data;
    private final StandInInventory.View craftingView;
    volatile StandInInventory.View view;
    private boolean persistent = true;

    StandInPlayer(StandInServer server, PlayerData data) {
        this.server = server;
        this.data = data;
        this.craftingView = new StandInInventory.View(new StandInInventory(null, 5, Component.text("Crafting")), data.inventory, this, Component.text("Crafting"));
    }

    @Override public String getName() { return data.name; }
    @Override public UUID getUniqueId() { return data.uuid; }
    @Override public boolean isOnline() { return server.getPlayer(data.uuid) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public long getFirstPlayed() { return data.firstPlayed; }
    @Override public int getStatistic(Statistic statistic) { return data.getStatistic(statistic); }
    @Override public boolean isOp() { return data.op; }
    @Override public boolean hasPermission(String name) { return server.plugins.hasPermission(this, name); }

    @Override
    public void sendMessage(String message) {
        if (isOnline()) Out.prefixed("[to " + getName() + "] ", message);
    }

    @Override
    public void sendMessage(Component message) {
        if (isOnline()) Out.prefixed("[to " + getName() + "] ", Out.withUrls(message));
    }

    @Override public void kick(Component message) { server.kick(this, message); }

    @Override
    public void showTitle(Title title) {
        if (isOnline()) Out.line("[title to " + getName() + "] " + Out.oneLine(title.title()) + " | " + Out.oneLine(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound's name is printed, and the location, volume and pitch are ignored. Paper
        // plays the sound at that location with that volume and pitch.
        if (isOnline()) Out.line("[sound to " + getName() + "] " + sound);
    }

    /**
     * The body is empty here. In Paper this resends the command tree to the client, so
     * syncCommands on this server changes nothing a player sees.
     */
    @Override public void updateCommands() {}
    @Override public Location getLocation() { return data.location.clone(); }
    @Override public World getWorld() { return data.location.getWorld(); }
    @Override public boolean isValid() { return isOnline(); }
    @Override public void remove() { kick(Component.text("Removed")); }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data.data; }
    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(data.metadata.getOrDefault(key, List.of())); }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!isOnline()) return null;
        if (view != null) close(false);
        StandInInventory.View v = new StandInInventory.View(inventory, data.inventory, this,
                inventory instanceof StandInInventory s ? s.title : Component.text("Chest"));
        view = v;
        if (inventory instanceof StandInInventory s) s.viewers.add(this);
        Out.line(v.render());
        return v;
    }

    @Override
    public void closeInventory() {
        if (view != null) close(true);
    }

    /** Closes the open window: prints it (unless another replaces it), then fires InventoryCloseEvent. */
    void close(boolean print) {
        StandInInventory.View v = view;
        // The view is cleared before InventoryCloseEvent fires, so a listener calling
        // getOpenInventory gets the crafting view. In Paper the event fires while the closing view
        // is still open.
        view = null;
        if (v.top() instanceof StandInInventory s) s.viewers.remove(this);
        if (print) Out.line("[inventory of " + getName() + "] closed");
        server.plugins.callEvent(new InventoryCloseEvent(v));
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventory.View v = view;
        return v != null ? v : craftingView;
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + getName() + "}"; }
}
