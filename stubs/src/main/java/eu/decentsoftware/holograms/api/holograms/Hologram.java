// Stand-in for DecentHolograms (eu.decentsoftware.holograms.api.holograms.Hologram): pages of lines, shown to each viewer
// with PlaceholderAPI placeholders resolved for that viewer.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Hologram {
    private final String name;
    private final Location location;
    private final List<HologramPage> pages = new CopyOnWriteArrayList<>();
    private final Set<Player> viewers = ConcurrentHashMap.newKeySet();

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location;
        pages.add(new HologramPage(lines));
    }

    public String getName() { return name; }
    public List<HologramPage> getPages() { return pages; }
    public HologramPage getPage(int index) { return pages.get(index); }

    public void show(Player player, int pageIndex) {
        viewers.add(player);
        for (HologramLine line : getPage(pageIndex).getLines()) {
            String text = PlaceholderAPI.setPlaceholders(player, line.getContent());
            player.client("hologram " + name + ": " + ChatColor.translateAlternateColorCodes('&', text));
        }
    }

    /**
     * Each online viewer is re-shown page 0 here; DecentHolograms keeps and updates the page each
     * viewer is on.
     */
    public void updateAll() {
        for (Player viewer : viewers) if (viewer.isOnline()) show(viewer, 0);
    }
}
