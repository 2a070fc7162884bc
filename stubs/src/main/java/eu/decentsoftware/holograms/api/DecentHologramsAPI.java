// Stand-in for DecentHolograms (eu.decentsoftware.holograms.api.DecentHologramsAPI).
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.HologramManager;

public final class DecentHologramsAPI {
    private static DecentHologramsAPI instance = new DecentHologramsAPI();
    private final HologramManager hologramManager = new HologramManager();

    public static DecentHologramsAPI get() { return instance; }
    public static void reset() { instance = new DecentHologramsAPI(); }

    public HologramManager getHologramManager() { return hologramManager; }
}
