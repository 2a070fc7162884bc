// Stand-in for FancyHolograms (de.oliver.fancyholograms.api.hologram.Hologram): a text hologram shown to each viewer
// with PlaceholderAPI placeholders resolved for that viewer.
package de.oliver.fancyholograms.api.hologram;

import de.oliver.fancyholograms.api.data.HologramData;
import de.oliver.fancyholograms.api.data.TextHologramData;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Hologram {
    private final HologramData data;
    private final Set<Player> viewers = ConcurrentHashMap.newKeySet();

    public Hologram(HologramData data) { this.data = data; }

    public HologramData getData() { return data; }

    public void showHologram(Player player) {
        viewers.add(player);
        if (!(data instanceof TextHologramData text)) return;
        for (String line : text.getText()) {
            String shown = PlaceholderAPI.setPlaceholders(player, line);
            player.client("hologram " + data.getName() + ": " + ChatColor.translateAlternateColorCodes('&', shown));
        }
    }

    public void queueUpdate() {
        // Redraws each online viewer at once on the calling thread, unlike FancyHolograms, which
        // queues the refresh.
        for (Player viewer : viewers) if (viewer.isOnline()) showHologram(viewer);
    }
}
