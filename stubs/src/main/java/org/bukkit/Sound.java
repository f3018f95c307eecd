// Stand-in for the Paper API's Sound: only what the plugin calls.
package org.bukkit;

public enum Sound {
    ENTITY_WITHER_SPAWN, UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING
}
