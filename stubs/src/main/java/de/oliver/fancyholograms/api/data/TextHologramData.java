// Stand-in for FancyHolograms (de.oliver.fancyholograms.api.data.TextHologramData): the text lines of a hologram.
package de.oliver.fancyholograms.api.data;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class TextHologramData extends HologramData {
    private volatile List<String> text = new ArrayList<>();
    private int textUpdateInterval = -1;

    public TextHologramData(String name, Location location) { super(name, location); }

    public List<String> getText() { return text; }
    public void setText(List<String> text) { this.text = new ArrayList<>(text); }
    /**
     * The interval is only stored: no refresh runs on it here, unlike FancyHolograms.
     */
    public void setTextUpdateInterval(int ticks) { this.textUpdateInterval = ticks; }
}
