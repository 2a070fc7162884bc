// Stand-in for FancyHolograms (de.oliver.fancyholograms.api.data.HologramData).
package de.oliver.fancyholograms.api.data;

import org.bukkit.Location;

public class HologramData {
    private final String name;
    private final Location location;

    public HologramData(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
}
