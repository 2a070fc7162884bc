// Stand-in for DecentHolograms (eu.decentsoftware.holograms.api.DHAPI).
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.List;

import org.bukkit.Location;

public final class DHAPI {
    private DHAPI() {}

    /**
     * DecentHolograms' DHAPI throws IllegalArgumentException for an invalid or already used name;
     * this stub checks neither.
     */
    public static Hologram createHologram(String name, Location location, List<String> lines) {
        Hologram hologram = new Hologram(name, location, lines);
        DecentHologramsAPI.get().getHologramManager().registerHologram(hologram);
        return hologram;
    }

    public static void setHologramLine(Hologram hologram, int page, int line, String content) {
        hologram.getPage(page).getLine(line).setContent(content);
    }
}
