// Stand-in for TAB (me.neznamy.tab.api.TabPlayer).
package me.neznamy.tab.api;

import java.util.UUID;

import org.bukkit.entity.Player;

public record TabPlayer(Player getPlayer) {
    public String getName() { return getPlayer.getName(); }
    public UUID getUniqueId() { return getPlayer.getUniqueId(); }
}
