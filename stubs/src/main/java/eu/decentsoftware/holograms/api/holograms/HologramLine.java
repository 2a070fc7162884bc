// Stand-in for DecentHolograms (eu.decentsoftware.holograms.api.holograms.HologramLine).
package eu.decentsoftware.holograms.api.holograms;

public class HologramLine {
    private volatile String content;

    public HologramLine(String content) { this.content = content; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
