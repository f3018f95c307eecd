// Stand-in for the Paper API's Statistic: only what the plugin calls.
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, DEATHS, PLAY_ONE_MINUTE, MOB_KILLS
}
