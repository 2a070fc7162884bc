// Stand-in for the Paper API (org.bukkit.Location).
package org.bukkit;

public record Location(World getWorld, double getX, double getY, double getZ) {
}
