// Stand-in for the Paper API (org.bukkit.Sound): the sounds MultiPlanet plays.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, ENTITY_PLAYER_LEVELUP
}
