package it.pelriza.listeners;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;
import it.pelriza.guis.LanguageGui;
import it.pelriza.hooks.analytics.AnalyticsClient;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Gestisce la selezione della lingua al primo accesso.
 *
 * Se il client del giocatore è configurato in italiano, inglese o spagnolo,
 * imposta automaticamente quella lingua senza aprire la GUI.
 * Negli altri casi apre la GUI di selezione della lingua
 * con 1 secondo di ritardo rispetto al join.
 */
public class LangDetector implements Listener {

    private final MultiPlanet plugin;
    private final LanguageManager database;
    private final LanguageGui langGui;

    public LangDetector(MultiPlanet plugin, LanguageManager database, LanguageGui langGui) {
        this.plugin = plugin;
        this.database = database;
        this.langGui = langGui;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Only players without a stored language continue; the stats entry below is also skipped
        // for the others.
        if (database.hasLanguageSet(player.getUniqueId())) return;

        // Prefix match: for example "en_us" gives "en" and "es_mx" gives "es". Any other locale,
        // or null, gives null.
        String detectedLang = mapClientLocale(player.getLocale());

        if (detectedLang != null) {
            database.setLanguage(player.getUniqueId(), detectedLang);
            player.sendMessage(
                    plugin.getMessage("general.prefix") +
                            plugin.getMessage("general.auto-language").replace("%language%", detectedLang)
            );
        } else {
            // The isOnline check is needed because the player may leave during the 20-tick delay.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    langGui.open(player);
                    player.sendMessage(
                            plugin.getMessage("general.prefix") +
                                    plugin.getMessage("general.choose-lang")
                    );
                }
            }, 20L); // 20 tick = 1s
        }
        // computeIfAbsent keeps any existing stats entry for this player.
        plugin.getStatsManager().getPlayerStats().computeIfAbsent(player.getUniqueId(), u -> new AnalyticsClient.PlayerStats(player.getName()));
    }

    private String mapClientLocale(String locale) {
        if (locale == null) return null;
        String lower = locale.toLowerCase();
        if (lower.startsWith("it")) return "it";
        if (lower.startsWith("en")) return "en";
        if (lower.startsWith("es")) return "es";
        return null;
    }
}
