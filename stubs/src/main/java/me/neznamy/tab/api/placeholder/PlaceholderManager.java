// Stand-in for TAB (me.neznamy.tab.api.placeholder.PlaceholderManager): player placeholders, and how a player's TAB line
// reads with them.
package me.neznamy.tab.api.placeholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import me.neznamy.tab.api.TabPlayer;

import org.bukkit.entity.Player;

public class PlaceholderManager {
    private final Map<String, Function<TabPlayer, Object>> placeholders = new ConcurrentHashMap<>();

    /**
     * refresh is ignored here; in TAB it is the interval in milliseconds between re-evaluations.
     */
    public void registerPlayerPlaceholder(String identifier, int refresh, Function<TabPlayer, Object> function) {
        placeholders.put(identifier, function);
    }

    public String apply(Player player, String line) {
        for (Map.Entry<String, Function<TabPlayer, Object>> e : placeholders.entrySet()) {
            if (line.contains(e.getKey())) line = line.replace(e.getKey(), String.valueOf(e.getValue().apply(new TabPlayer(player))));
        }
        return line;
    }
}
