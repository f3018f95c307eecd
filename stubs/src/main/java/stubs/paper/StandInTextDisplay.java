// Stand-in for a text display entity: implements the Paper API's TextDisplay, keeping every property set on it.
package stubs.paper;

import java.math.BigDecimal;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class StandInTextDisplay extends StandInEntity implements TextDisplay {
    private Component text = Component.empty();
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private TextAlignment alignment = TextAlignment.CENTER;
    private int lineWidth = 200;
    private Color background;
    private boolean shadowed, seeThrough, defaultBackground;

    StandInTextDisplay(StandInWorld world, Location location) { super(world, location); }

    @Override public String getName() { return "Text Display"; }
    @Override public Component text() { return text; }
    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    @Override public Transformation getTransformation() { return transformation; }
    /**
     * A null transformation is stored as given, unlike Paper, which rejects null.
     */
    @Override public void setTransformation(Transformation t) { this.transformation = t; }
    @Override public Billboard getBillboard() { return billboard; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    @Override public TextAlignment getAlignment() { return alignment; }
    @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    @Override public int getLineWidth() { return lineWidth; }
    @Override public void setLineWidth(int width) { this.lineWidth = width; }
    @Override public Color getBackgroundColor() { return background; }
    @Override public void setBackgroundColor(Color color) { this.background = color; }
    @Override public boolean isShadowed() { return shadowed; }
    @Override public void setShadowed(boolean shadow) { this.shadowed = shadow; }
    @Override public boolean isSeeThrough() { return seeThrough; }
    @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    @Override public boolean isDefaultBackground() { return defaultBackground; }
    @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }

    /** {@code display world <x> <y> <z> scale <s>: <text lines joined by " / ">} */
    String describe() {
        return "display " + world.getName() + " " + num(location.getX()) + " " + num(location.getY()) + " " + num(location.getZ())
                + " scale " + num(Float.toString(transformation.getScale().x())) + ": " + Out.oneLine(text);
    }

    static String num(double d) { return num(Double.toString(d)); }

    private static String num(String s) {
        try {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
