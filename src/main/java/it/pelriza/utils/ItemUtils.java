package it.pelriza.utils;

import org.bukkit.Material;

public final class ItemUtils {

    private ItemUtils() {}

    /**
     * A standard item shows its vanilla name unless it has been renamed.
     */
    public static boolean isStandardItem(Material material) {
        return material != null && material != Material.AIR && !material.name().startsWith("LEGACY_");
    }
}
