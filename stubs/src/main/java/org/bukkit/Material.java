// Stand-in for the Paper API's Material: a common subset of the items.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, CHEST, ENDER_CHEST, BARRIER, ARROW, PAPER, BOOK, WRITABLE_BOOK, NAME_TAG,
    EMERALD, DIAMOND, GOLD_INGOT, IRON_INGOT, NETHER_STAR, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    LIME_CONCRETE, RED_CONCRETE, DIAMOND_SWORD, IRON_SWORD, GOLDEN_APPLE, EXPERIENCE_BOTTLE, TRIPWIRE_HOOK,
    OAK_SIGN, PLAYER_HEAD, BEACON, COMPASS, CLOCK, MAP, SUNFLOWER, TOTEM_OF_UNDYING, ELYTRA, DIAMOND_CHESTPLATE,
    ENCHANTED_BOOK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK;

    public boolean isAir() { return this == AIR; }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring(10);
        // Unlike Paper, which also strips non-word characters at this step, this stub keeps them
        // and trims the name first.
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
