/*
 * Registers a per-player placeholder named %multiplanet_tab_translate% with TAB's placeholder
 * manager, with a refresh interval of 1000, after checking that the TAB plugin is enabled. Each
 * failure path, whether TAB is disabled, the manager is null or an exception is thrown, logs a
 * message and returns, so the caller continues either way.
 */
package it.pelriza.hooks.tab;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.placeholder.PlaceholderManager;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;

public final class TabHook {

    private final MultiPlanet plugin;
    private final LanguageManager database;
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    public TabHook(MultiPlanet plugin, LanguageManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    public final void registerPlaceholders() {
        if (!Bukkit.getPluginManager().isPluginEnabled("TAB")) {
            plugin.getLogger().warning("TAB API non trovata! Impossibile tradurre TAB e Scoreboard.");
            return;
        }

        try {
            TabAPI api = TabAPI.getInstance();
            PlaceholderManager pm = api.getPlaceholderManager();

            // A null manager is logged as severe and registration stops there.
            if (pm == null) {
                plugin.getLogger().severe("Impossibile ottenere il PlaceholderManager di TAB.");
                return;
            }

            pm.registerPlayerPlaceholder("%multiplanet_tab_translate%", 1000, (tp) -> {
                return "";
            });

            plugin.getLogger().info("Integrazione TAB API registrata con successo.");

        } catch (Exception e) {
            plugin.getLogger().severe("Errore durante l'aggancio alle API di TAB: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
