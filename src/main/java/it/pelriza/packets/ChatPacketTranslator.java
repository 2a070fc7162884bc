/*
 * Intercepts outgoing system and disguised chat packets and turns their JSON component into
 * section-sign legacy text. It swaps each %placeholder% for a numbered {n} slot, asks the plugin's
 * translation engine for the player's language, puts the placeholders back and writes the rebuilt
 * component into the same packet. When the translation future is not yet complete, the packet is
 * cancelled and chained in held; once the future finishes, translateChatPacket runs again on the
 * same event and the packet is resent. Any other packet for a player whose chain is unfinished is
 * also cancelled and queued behind it, so messages keep their order. Hover and click events of the
 * root component are copied over, and URLs get open-url click events.
 */
package it.pelriza.packets;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;
import it.pelriza.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public class ChatPacketTranslator {

    private final MultiPlanet plugin;
    private final LanguageManager database;
    // Per ogni giocatore, l'ultimo messaggio trattenuto: i successivi partono dopo di lui
    private final Map<UUID, CompletableFuture<?>> held = new ConcurrentHashMap<>();

    /**
     * Section-sign serializer with hex colors, so classic codes and hex colors both survive the
     * trip from component to legacy string and back.
     */
    private static final LegacyComponentSerializer legacySerializer = 
            LegacyComponentSerializer.builder()
                    .character(LegacyComponentSerializer.SECTION_CHAR) // Usa §
                    .hexColors()
                    .build();

    // Pattern per i placeholder
    private static final Pattern placeholderPattern = Pattern.compile("%[^%\\s]+%");
    
    // Pattern per rilevare e rendere cliccabili gli URL
    private static final Pattern urlPattern = Pattern.compile(
        "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)"
    );

    public ChatPacketTranslator(MultiPlanet plugin, LanguageManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    /**
     * The five flags are read once here: if all are false no listener is ever added. Later changes
     * are seen only by the checks inside translateChatPacket.
     */
    public final void registerListener() {
        // Controlla se almeno una delle opzioni di traduzione packet è attiva
        boolean holograms = plugin.getConfig().getBoolean("translation.holograms", true);
        boolean scoreboard = plugin.getConfig().getBoolean("translation.tab_scoreboard", true);
        boolean inventory = plugin.getConfig().getBoolean("translation.guis.inventory", true);
        boolean hotbar = plugin.getConfig().getBoolean("translation.guis.hotbar", true);
        boolean guis = plugin.getConfig().getBoolean("translation.guis.guis", true);
        if (!holograms && !scoreboard && !inventory && !hotbar && !guis) {
            plugin.getLogger().info("[MultiPlanet] Packet translation disabilitata. Listener non registrato.");
            return;
        }
        ProtocolLibrary.getProtocolManager().addPacketListener(
            new PacketAdapter(plugin,
            ListenerPriority.HIGHEST,
            PacketType.Play.Server.SYSTEM_CHAT,
            PacketType.Play.Server.DISGUISED_CHAT) {

                @Override
                public void onPacketSending(PacketEvent event) {
                    // translateChatPacket may already cancel and hold the packet; the isCancelled
                    // test below then skips it, so a packet is not chained twice.
                    translateChatPacket(event);
                    // Un messaggio pronto non supera quelli ancora trattenuti per lo stesso giocatore
                    CompletableFuture<?> ahead = event.getPlayer() == null ? null : held.get(event.getPlayer().getUniqueId());
                    // A packet that needs no wait still waits here if an earlier message for the
                    // same player is pending; it is chained behind that message with a no-op
                    // pre-send step.
                    if (ahead != null && !ahead.isDone() && !event.isCancelled()) {
                        event.setCancelled(true);
                        hold(event.getPlayer(), event.getPacket(), ahead, () -> {});
                    }
                }
            });
    }

    // Trattiene il pacchetto: parte quando 'ready' è completo e dopo quelli già trattenuti per lo stesso giocatore
    private void hold(Player player, PacketContainer packet, CompletableFuture<?> ready, Runnable beforeSending) {
        // compute swaps the player's entry for a future that completes after both 'ready' and the
        // previous entry (ready twice when there is none). whenComplete runs even if either
        // failed. Sending with filters false skips packet listeners, this one included, so a
        // resent packet is not translated or held again. Entries are replaced but never removed,
        // so the isDone check in onPacketSending decides whether a stored chain still blocks.
        held.compute(player.getUniqueId(), (uuid, ahead) -> CompletableFuture.allOf(ready, ahead != null ? ahead : ready).whenComplete((v, e) -> {
            beforeSending.run();
            if (player.isOnline()) ProtocolLibrary.getProtocolManager().sendServerPacket(player, packet, false);
        }));
    }

    /**
     * Edits the packet in place, and every early return leaves the original message untouched. On
     * the rerun after a hold the event is already cancelled, so the hold branch is skipped and
     * getNow takes what the new translate call holds at that moment.
     */
    private void translateChatPacket(PacketEvent event) {
        // Blocca la traduzione se TUTTE le opzioni sono false
        boolean anyEnabled = plugin.getConfig().getBoolean("translation.holograms", true)
                || plugin.getConfig().getBoolean("translation.tab_scoreboard", true)
                || plugin.getConfig().getBoolean("translation.guis.inventory", true)
                || plugin.getConfig().getBoolean("translation.guis.hotbar", true)
                || plugin.getConfig().getBoolean("translation.guis.guis", true);
        if (!anyEnabled) return;
        Player player = event.getPlayer();
        // The player can be null or gone by the time a held packet is processed; nothing is
        // translated then.
        if (player == null || !player.isOnline()) return;

        PacketContainer packet = event.getPacket();
        String json = extractJson(packet);
        // extractJson yields null when the packet carries no chat component, e.g. a payload in
        // another field.
        if (json == null || json.isBlank()) return;

        try {
            Component originalComp = GsonComponentSerializer.gson().deserialize(json);
            // Serializing flattens the component tree to one string; only the root hover and click
            // events are restored later.
            String legacySource = legacySerializer.serialize(originalComp);

            if (legacySource.isBlank()) return;
            // Salta pacchetti che contengono comandi o ID interni
            String lower = legacySource == null ? null : legacySource.toLowerCase();
            // Digits-only text such as "404" counts as an internal ID and is never sent to the
            // engine.
            boolean isCommand = lower == null || lower.startsWith("/") || lower.matches("^[0-9]+$") || lower.contains("multiplanet_auto");
            if (isCommand) {
                return;
            }
            // Salta OVUNQUE compaia la chiave multiplanet_translate
            if (legacySource.contains("multiplanet_translate")) {
                return;
            }
            // Check specifici per opzioni config
            boolean holograms = plugin.getConfig().getBoolean("translation.holograms", true);
            boolean scoreboard = plugin.getConfig().getBoolean("translation.tab_scoreboard", true);
            if (!holograms && (legacySource.contains("Hologram") || legacySource.contains("Ologramma"))) {
                return;
            }
            if (!scoreboard && (legacySource.contains("\u2550\u2550") || legacySource.contains("||"))) {
                return;
            }

            // The language is read per packet, so a change takes effect on the next message.
            String targetLang = database.getLanguage(player.getUniqueId());

            // 1. PULIZIA E SALVATAGGIO PLACEHOLDER
            // Sostituiamo i placeholder con segnaposto numerati prima di tradurre
            String cleanTextToCheck = TextUtils.stripColors(legacySource);
            // The color-stripped copy only decides blankness; placeholders are searched in the
            // colored source.
            if (cleanTextToCheck.isBlank()) return;
            List<String> placeholders = new ArrayList<>();
            Matcher matcher = placeholderPattern.matcher(legacySource);
            StringBuilder safeSource = new StringBuilder();
            int lastIndex = 0;
            int counter = 0;
            // Example: "§aHi %player%, bal %bal%" becomes "§aHi {0}, bal {1}" with placeholders
            // [%player%, %bal%]. "50% off 20%" has no match, since the pattern allows no spaces
            // between the signs.
            while (matcher.find()) {
                safeSource.append(legacySource, lastIndex, matcher.start());
                placeholders.add(matcher.group());
                // Usiamo segnaposto puliti numerici
                safeSource.append("{").append(counter++).append("}");
                lastIndex = matcher.end();
            }
            safeSource.append(legacySource.substring(lastIndex));

            String cleanForTranslation = safeSource.toString();

            // Se dopo aver tolto i dati non resta testo reale, non tradurre
            if (cleanForTranslation.trim().isBlank()) return;

            // 3. TRADUZIONE (senza bloccare il thread dei pacchetti: se non è pronta, il messaggio
            // viene trattenuto e ripassa di qui quando lo è, poi parte già tradotto)
            CompletableFuture<String> pending = plugin.getTranslationEngine()
                    .translate("auto", targetLang, cleanForTranslation);
            // Not ready: cancel the original send and let hold resend it once the future
            // completes, with this method rerun first to write the translation.
            if (!pending.isDone() && !event.isCancelled()) {
                event.setCancelled(true);
                hold(player, packet, pending, () -> translateChatPacket(event));
                return;
            }
            // If the future is done but failed, getNow throws and the outer catch leaves the
            // packet unchanged.
            String translated = pending.getNow(cleanForTranslation);

            // An empty result or one equal to the source, ignoring case, means nothing is
            // rewritten.
            if (translated == null || translated.isBlank() || translated.equalsIgnoreCase(cleanForTranslation)) return;

            // 4. RIPRISTINO PLACEHOLDER
            String finalResult = translated.replaceAll("\\{\\s*(\\d+)\\s*\\}", "{$1}");
            // The line above turns slots such as "{ 1 }" into "{1}" so they match here; a slot
            // dropped by the translation loses its placeholder.
            for (int i = 0; i < placeholders.size(); i++) {
                finalResult = finalResult.replace("{" + i + "}", placeholders.get(i));
            }

            // 5. RICOSTRUZIONE COMPONENT E INTERATTIVITÀ
            Component translatedComp = legacySerializer.deserialize(finalResult);

            // Ripristina Hover ed eventi originali
            if (originalComp.hoverEvent() != null) {
                // Events are applied to the whole translated root; events that sat on child
                // components of the original are lost.
                translatedComp = translatedComp.hoverEvent(originalComp.hoverEvent());
            }
            if (originalComp.clickEvent() != null) {
                translatedComp = translatedComp.clickEvent(originalComp.clickEvent());
            }

            // Applica cliccabilità intelligente solo se presente un indirizzo web
            translatedComp = translatedComp.replaceText(builder -> 
                builder.match(urlPattern)
                       .replacement(innerBuilder -> 
                           innerBuilder.clickEvent(ClickEvent.openUrl(innerBuilder.content()))
                       )
            );

            // 6. INVIO AL CLIENT
            String outputJson = GsonComponentSerializer.gson().serialize(translatedComp);
            // The output goes back to whichever field extractJson read from; a write failure is
            // swallowed and the packet keeps its original text.
            try {
                if (packet.getChatComponents().size() > 0) {
                    packet.getChatComponents().write(0, WrappedChatComponent.fromJson(outputJson));
                } else {
                    Object modifier = packet.getModifier().read(0);
                    if (modifier instanceof WrappedChatComponent) {
                        packet.getModifier().write(0, WrappedChatComponent.fromJson(outputJson));
                    }
                }
            } catch (Exception ignored) {}

        } catch (Exception e) {
            // Parsing or translation errors reach only the debug log, and the packet goes out
            // unchanged.
            plugin.logDebug("[PACKET] Errore: " + e.getMessage(), "ERROR");
        }
    }

    /**
     * Reads the first chat-component field, else field 0 of the generic modifier when it holds a
     * WrappedChatComponent; returns null otherwise or on any exception.
     */
    private static String extractJson(PacketContainer packet) {
        try {
            if (packet.getChatComponents().size() > 0) {
                WrappedChatComponent w = packet.getChatComponents().read(0);
                return w != null ? w.getJson() : null;
            }
            Object mod = packet.getModifier().read(0);
            if (mod instanceof WrappedChatComponent) {
                return ((WrappedChatComponent) mod).getJson();
            }
        } catch (Exception ignored) {}
        return null;
    }
}
