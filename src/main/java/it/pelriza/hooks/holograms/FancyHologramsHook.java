/*
 * Rewrites the lines of every FancyHolograms text hologram so that each translatable line becomes
 * a multiplanet_translate placeholder. patchAllHolograms proceeds only when FancyHolograms is
 * enabled and translation.holograms is on, then hands off to the nested patcher. The patcher keeps
 * empty lines, already wrapped lines, lone placeholders and decoration-only lines as they are. It
 * pushes new text only to holograms it changed.
 */
package it.pelriza.hooks.holograms;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import de.oliver.fancyholograms.api.data.HologramData;
import de.oliver.fancyholograms.api.data.TextHologramData;
import de.oliver.fancyholograms.api.hologram.Hologram;

import it.pelriza.MultiPlanet;
import it.pelriza.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;

public class FancyHologramsHook implements HologramHook {
    private final MultiPlanet plugin;

    public FancyHologramsHook(MultiPlanet plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getPluginName() {
        return "FancyHolograms";
    }

    @Override
    public boolean isAvailable() {
        // Any Throwable from the plugin manager counts as unavailable instead of propagating.
        try {
            return Bukkit.getPluginManager().isPluginEnabled("FancyHolograms");
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void patchAllHolograms() {
        if (!isAvailable()) return;
        
        // Controlla se la patch degli ologrammi è abilitata nella configurazione
        if (!plugin.getConfig().getBoolean("translation.holograms", true)) return;

        // Isola il codice di FancyHolograms in una classe separata
        HologramPatcher.patchHolograms(plugin);
    }

    /**
     * Controlla se una riga e' solo un placeholder PAPI puro (es. %player_level%).
     * Se lo e', NON applicare il prefisso multiplanet.
     */
    private static boolean isPurePlaceholder(String line) {
        // "%player_level%" has its second percent at the last index and qualifies; "%a% and %b%"
        // finds one at index 2 and does not; "%%" is rejected by the length check.
        if (!line.startsWith("%") || !line.endsWith("%")) return false;
        if (line.length() <= 2) return false;
        int secondPercent = line.indexOf('%', 1);
        return secondPercent == line.length() - 1;
    }

    /**
     * Only this nested class touches FancyHolograms types, and it is reached only after
     * isAvailable has passed.
     */
    private static final class HologramPatcher {
        private static void patchHolograms(MultiPlanet plugin) {
            FancyHologramsPlugin api = FancyHologramsPlugin.get();
            for (Hologram hologram : api.getHologramManager().getHolograms()) {
                HologramData data = hologram.getData();
                if (!(data instanceof TextHologramData)) continue;

                TextHologramData textData = (TextHologramData) data;
                List<String> lines = textData.getText();
                List<String> newLines = new ArrayList<>();
                boolean modified = false;

                for (String line : lines) {
                    if (line == null || line.isEmpty()) {
                        newLines.add(line);
                        continue;
                    }

                    // Lines that already hold a translate placeholder are kept, so running the
                    // patch again does not wrap them twice.
                    if (line.contains("%multiplanet_translate_")) {
                        newLines.add(line);
                        continue;
                    }

                    // The trimmed copy only feeds the placeholder test; kept and wrapped lines use
                    // the original spacing.
                    String trimmed = line.trim();

                    if (FancyHologramsHook.isPurePlaceholder(trimmed)) {
                        newLines.add(line);
                        continue;
                    }

                    // The test runs on TextUtils.plainText output; lines that are blank or consist
                    // only of characters from the fixed set in the pattern are left unwrapped.
                    String plainLine = TextUtils.plainText(line);
                    if (plainLine.isBlank()
                        || plainLine.matches("^[\\s_\\-|=+*\u2022\u2605$\ud83e\ude93\u2726\ud83d\udde1\u26a1\u23f3\\[\\](){}:\u2758;,./]*$")) {
                        newLines.add(line);
                        continue;
                    }

                    // Percent signs inside the text become three underscores so the placeholder
                    // keeps a single closing %: "Hi %player%" becomes "%multiplanet_translate_Hi
                    // ___player___%".
                    String safePlaceholder = "%multiplanet_translate_" + line.replace("%", "___") + "%";
                    newLines.add(safePlaceholder);
                    modified = true;

                    plugin.logDebug("FancyHolo patch: " + hologram.getData().getName()
                        + " | " + line + " -> " + safePlaceholder, "DEBUG");
                }

                // Holograms with no wrapped line are left untouched; changed ones get the new
                // list, an update interval of 1 and a queued update.
                if (modified) {
                    textData.setText(newLines);
                    textData.setTextUpdateInterval(1);
                    hologram.queueUpdate();
                }
            }
        }
    }
}
