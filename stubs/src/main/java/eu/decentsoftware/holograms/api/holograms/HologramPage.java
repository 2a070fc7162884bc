// Stand-in for DecentHolograms (eu.decentsoftware.holograms.api.holograms.HologramPage).
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HologramPage {
    private final List<HologramLine> lines = new CopyOnWriteArrayList<>();

    public HologramPage(List<String> contents) {
        for (String content : contents) lines.add(new HologramLine(content));
    }

    public List<HologramLine> getLines() { return lines; }
    public HologramLine getLine(int index) { return lines.get(index); }
}
