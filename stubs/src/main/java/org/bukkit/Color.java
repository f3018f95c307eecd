// Stand-in for the Paper API's Color: only what the plugin calls.
package org.bukkit;

public final class Color {
    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        this.alpha = check(alpha, "Alpha");
        this.red = check(red, "Red");
        this.green = check(green, "Green");
        this.blue = check(blue, "Blue");
    }

    private static int check(int v, String what) {
        if (v < 0 || v > 255) throw new IllegalArgumentException(what + " is not between 0-255: " + v);
        return v;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }
    public static Color fromRGB(int red, int green, int blue) { return new Color(255, red, green, blue); }

    public int getAlpha() { return alpha; }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int asARGB() { return alpha << 24 | red << 16 | green << 8 | blue; }
    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.asARGB() == asARGB(); }

    /**
     * The hash is the bare ARGB value, where Bukkit XORs it with Color.class.hashCode(), so the
     * numbers differ from Bukkit's, though equal colours still match.
     */
    @Override
    public int hashCode() { return asARGB(); }

    @Override
    public String toString() { return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]"; }
}
