// Stand-in for the Paper API's Player: only what the plugin calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override String getName();
    void kick(Component message);
    void showTitle(Title title);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void updateCommands();
    @Override int getStatistic(Statistic statistic);
    @Override long getFirstPlayed();
    @Override boolean hasPermission(String name);
}
