/*
 * Translates chat for each viewer in one of two modes chosen by chat.mode, listening at MONITOR
 * and skipping cancelled events. Both modes translate the plain text of the message with
 * translateWithStats, passing the sender's id and name. Internal mode sends each online player
 * their own formatted copy from the server thread. Any other mode value wraps the existing
 * renderer and swaps the message text inside the rendered component.
 */
package it.pelriza.listeners;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Gestisce la traduzione della chat globale.
 *
 * In modalità internal l'evento viene annullato e ogni destinatario
 * riceve il messaggio tradotto nella propria lingua.
 * In modalità external la traduzione viene applicata nel renderer,
 * attendendo al massimo 2 secondi.
 */
public class ChatTranslator implements Listener {

    private final MultiPlanet plugin;
    private final LanguageManager database;
    /**
     * The final layout string is parsed with & colour codes.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    public ChatTranslator(MultiPlanet plugin, LanguageManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!plugin.getConfig().getBoolean("translation.chat", true)) return;

        Player sender = event.getPlayer();
        // Formatting is dropped, and this exact string is both the translation input and, in
        // external mode, the literal searched for in the rendered component.
        String originalMessage = PlainTextComponentSerializer.plainText().serialize(event.message());

        String mode = plugin.getConfig().getString("chat.mode", "external");
        if (mode.equalsIgnoreCase("internal")) {
            event.setCancelled(true); // Cancellazione originale

            String format = plugin.getConfig().getString("chat.layout", "%luckperms_prefix%%player_name%§8> §f%message%");
            
            // One request per online player, sender included; replies complete independently, so
            // recipients may get the message in any order.
            for (Player recipient : Bukkit.getOnlinePlayers()) {
                String recipientLang = database.getLanguage(recipient.getUniqueId());
                
                plugin.getTranslationEngine().translateWithStats("auto", recipientLang, originalMessage, sender.getUniqueId(), sender.getName(), true)
                    .thenAccept(translatedMessage -> {
                        // Sending and the PlaceholderAPI call are moved to the server thread.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // A null or blank translation falls back to the untranslated text.
                            String msgToSend = (translatedMessage != null && !translatedMessage.isBlank()) ? translatedMessage : originalMessage;

                            String formattedMsg = format.replace("%message%", msgToSend);
                            if (plugin.getStatsManager() != null && formattedMsg.contains("%")) {
                                plugin.getStatsManager().recordTranslatedString();
                            }

                            // Riempiamo segnaposti come %luckperms_prefix% e %player_name% solo nel layout,
                            // così il testo del giocatore non viene interpretato come segnaposto
                            formattedMsg = PlaceholderAPI.setPlaceholders(sender, format).replace("%message%", msgToSend);
                            
                            recipient.sendMessage(legacy.deserialize(formattedMsg));
                        });
                    });
            }
            // Skips installing the renderer, since the event is already cancelled.
            return;
        }

        // Modalità external
        ChatRenderer originalRenderer = event.renderer();
        // Called once per viewer, so each player gets their own language; viewers that are not
        // players get the normal output.
        event.renderer((source, sourceDisplayName, message, viewer) -> {
            Component originalComponent = originalRenderer.render(source, sourceDisplayName, message, viewer);
            if (!(viewer instanceof Player targetPlayer)) return originalComponent;

            String targetLang = database.getLanguage(targetPlayer.getUniqueId());
            try {
                // Blocks this render call for up to 2 s; on timeout or error the viewer sees the
                // untranslated message.
                String translated = plugin.getTranslationEngine()
                        .translateWithStats("auto", targetLang, originalMessage, source.getUniqueId(), source.getName(), false)
                        .get(2, TimeUnit.SECONDS);

                // Empty or unchanged results skip the text replacement.
                if (translated == null || translated.isBlank() || translated.equalsIgnoreCase(originalMessage)) return originalComponent;
                // Only the message text is replaced: hover/click events and hex colours of the format stay
                return originalComponent.replaceText(b -> b.matchLiteral(originalMessage).replacement(translated));
            } catch (TimeoutException e) {
                // Traduzione scaduta
                if (plugin.getStatsManager() != null) plugin.getStatsManager().recordApiFailure(true);
            } catch (Exception e) {
                // Errore tecnico
                if (plugin.getStatsManager() != null) plugin.getStatsManager().recordApiFailure(false);
            }
            return originalComponent;
        });
    }
}
