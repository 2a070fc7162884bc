// Stand-in for FancyHolograms (de.oliver.fancyholograms.api.HologramManager).
package de.oliver.fancyholograms.api;

import de.oliver.fancyholograms.api.data.HologramData;
import de.oliver.fancyholograms.api.hologram.Hologram;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HologramManager {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    public Collection<Hologram> getHolograms() { return holograms.values(); }
    public Hologram getHologram(String name) { return holograms.get(name); }
    public Hologram create(HologramData data) { return new Hologram(data); }
    public void addHologram(Hologram hologram) { holograms.put(hologram.getData().getName(), hologram); }
}
