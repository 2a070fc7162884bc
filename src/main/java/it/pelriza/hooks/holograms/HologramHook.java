/*
 * Contract for a hologram-plugin integration: name, availability check, bulk patching.
 */
package it.pelriza.hooks.holograms;

public interface HologramHook {
    String getPluginName();
    boolean isAvailable();
    void patchAllHolograms();
}
