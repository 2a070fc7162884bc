/*
 * Rewrites DecentHolograms lines in place so each line with readable text becomes a
 * %multiplanet_translate_...% placeholder wrapping that text. It walks every hologram, page and
 * line held by the hologram manager. It skips lines that are empty, already wrapped, a single
 * placeholder, or only symbols once colours are stripped. The pass runs only while
 * translation.holograms is true, which is the default, and each hologram is refreshed once after
 * its lines are written.
 */
package it.pelriza.hooks.holograms;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramManager;

import it.pelriza.MultiPlanet;
import it.pelriza.utils.TextUtils;

import org.bukkit.Bukkit;

public class DecentHologramsHook implements HologramHook {

    private final MultiPlanet plugin;
    private final HologramManager hologramManager;

    public DecentHologramsHook(MultiPlanet plugin, HologramManager hologramManager) {
        this.plugin = plugin;
        this.hologramManager = hologramManager;
    }

    @Override
    public String getPluginName() {
        return "DecentHolograms";
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("DecentHolograms");
    }

    @Override
    public void patchAllHolograms() {
        if (!plugin.getConfig().getBoolean("translation.holograms", true)) {
            return;
        }

        for (Hologram hologram : hologramManager.getHolograms()) {
            for (int pageIndex = 0; pageIndex < hologram.getPages().size(); pageIndex++) {
                for (int lineIndex = 0; lineIndex < hologram.getPage(pageIndex).getLines().size(); lineIndex++) {
                    String line = hologram.getPage(pageIndex).getLine(lineIndex).getContent();

                    if (line == null || line.isEmpty()) {
                        continue;
                    }

                    // Wrapped lines are skipped, so running the pass again does not wrap a line
                    // twice.
                    if (line.contains("%multiplanet_translate_")) {
                        continue;
                    }

                    // A line that is a single placeholder such as %player_name% is left as it is.
                    if (isPurePlaceholder(line.trim())) {
                        continue;
                    }

                    String plainLine = TextUtils.plainText(line);
                    if (plainLine.isBlank()) {
                        continue;
                    }

                    // Lines made only of whitespace, separators, brackets and the listed symbols
                    // have no words to translate.
                    if (plainLine.matches("^[\\s_\\-|=+*•★$🪓✦🗡⚡⏳\\[\\](){}:❘;,./]*$")) {
                        continue;
                    }

                    // Percent signs in the text become three underscores so they cannot close the
                    // outer placeholder early; for example "50% off" becomes
                    // "%multiplanet_translate_50___ off%".
                    String escapedLine = line.replace("%", "___");
                    String finalLine = "%multiplanet_translate_" + escapedLine + "%";

                    DHAPI.setHologramLine(hologram, pageIndex, lineIndex, finalLine);
                    plugin.logDebug("DecentHolo patch: " + hologram.getName() + " | " + line + " -> " + finalLine, "DEBUG");
                }
            }

            // Called once per hologram, after all of its lines have been written.
            hologram.updateAll();
        }
    }

    /**
     * True only when the string starts and ends with % and holds no other %; "%a%" passes, while
     * "%a% %b%" fails because indexOf('%', 1) is 2, not 6, and "%%" fails the length check.
     */
    private static boolean isPurePlaceholder(String trimmed) {
        if (!trimmed.startsWith("%") || !trimmed.endsWith("%") || trimmed.length() <= 2) {
            return false;
        }
        return trimmed.indexOf('%', 1) == trimmed.length() - 1;
    }
}
