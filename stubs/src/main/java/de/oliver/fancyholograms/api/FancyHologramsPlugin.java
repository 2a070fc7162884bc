// Stand-in for FancyHolograms (de.oliver.fancyholograms.api.FancyHologramsPlugin).
package de.oliver.fancyholograms.api;

public final class FancyHologramsPlugin {
    private static FancyHologramsPlugin instance = new FancyHologramsPlugin();
    private final HologramManager hologramManager = new HologramManager();

    public static FancyHologramsPlugin get() { return instance; }
    public static void reset() { instance = new FancyHologramsPlugin(); }

    public HologramManager getHologramManager() { return hologramManager; }
}
