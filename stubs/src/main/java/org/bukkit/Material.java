// Stand-in for the Paper API (org.bukkit.Material): the materials that MultiPlanet and its shipped config name.
package org.bukkit;

public enum Material {
    AIR, STONE, BOOK, PAPER, CHEST, DIAMOND, DIAMOND_SWORD, NETHER_STAR, PLAYER_HEAD,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BEEF, COOKED_BEEF, CHICKEN, COOKED_CHICKEN, PORKCHOP, COOKED_PORKCHOP, MUTTON, COOKED_MUTTON,
    RABBIT, COOKED_RABBIT, COD, COOKED_COD, SALMON, COOKED_SALMON, POISONOUS_POTATO, BAKED_POTATO, POTATO,
    CARROT, GOLDEN_CARROT, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, BREAD, COOKIE, CAKE, PUMPKIN_PIE,
    SWEET_BERRIES, GLOW_BERRIES, MELON_SLICE, HONEY_BOTTLE, SUSPICIOUS_STEW, MUSHROOM_STEW, RABBIT_STEW, BEETROOT_SOUP;

    /**
     * Bukkit also drops non-word characters and collapses runs of whitespace; here only single
     * spaces become underscores.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase().replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
