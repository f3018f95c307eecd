// Stand-in for the Paper API's Enchantment: only what the plugin calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3) {};

    private final String key;
    private final int maxLevel;

    protected Enchantment(String key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }

    @Override
    public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
