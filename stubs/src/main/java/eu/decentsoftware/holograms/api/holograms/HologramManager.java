// Stand-in for DecentHolograms (eu.decentsoftware.holograms.api.holograms.HologramManager).
package eu.decentsoftware.holograms.api.holograms;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HologramManager {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    public Collection<Hologram> getHolograms() { return holograms.values(); }
    public Hologram getHologram(String name) { return holograms.get(name); }
    public void registerHologram(Hologram hologram) { holograms.put(hologram.getName(), hologram); }
}
