/*
 * Translates outgoing title and subtitle packets into each player's stored language. handle reads
 * the packet's chat JSON and converts it to section-sign legacy text. prepareMarkedText then
 * splits that text into colour segments wrapped in numbered tags, and masks protected words and
 * placeholders behind markers. The masked text is the cache key for translations that
 * prewarmAllLangs requests asynchronously. A packet is rewritten only once a cached result exists,
 * so the first showing of a title passes through unchanged. Both maps are concurrent because
 * translation callbacks and scheduled tasks write to them while packet handling reads them.
 */
package it.pelriza.listeners;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import it.pelriza.MultiPlanet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Building an instance registers the packet listener at once, so the plugin, its config and its
 * services must be usable before construction.
 */
public class TitlesListener implements Listener {

    private final MultiPlanet plugin;
    /**
     * Keys are "lang:maskedText"; values are the raw translated masked text, still holding tags
     * and markers for rebuild to restore.
     */
    private final Map<String, String> translationCache = new ConcurrentHashMap<>();
    /**
     * Maps a cache key to the millis when its request was sent, so repeated titles do not start
     * duplicate requests while one is in flight.
     */
    private final Map<String, Long> pendingTranslations = new ConcurrentHashMap<>();
    private static final long PENDING_TIMEOUT_MS = 5_000L;

    private static final LegacyComponentSerializer LEGACY_HEX =
        LegacyComponentSerializer.builder()
            .character('§').hexColors().build();

    /**
     * The backreference forces the closing tag index to equal the opening one, and DOTALL lets
     * tagged content span line breaks.
     */
    private static final Pattern SEG_TAG_PAT = Pattern.compile("\\[C(\\d+)\\](.*?)\\[/C\\1\\]", Pattern.DOTALL);
    private static final char BYPASS_MARKER = '⌂';
    private static final Pattern BYPASS_MARKER_PAT = Pattern.compile(BYPASS_MARKER + "(\\d+)" + BYPASS_MARKER);
    private static final char PLACEHOLDER_MARKER = '◊';
    /**
     * Matches %name% tokens, except those starting with multiplanet_translate_ (case-insensitive),
     * plus &#RRGGBB colour codes, so the translator never sees or changes them.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(
        "(?i)%((?!multiplanet_translate_)[^%]+)%|&#[a-fA-F0-9]{6}");
    /**
     * Two or more uppercase ASCII letters between word boundaries; the single letter in the
     * segment tags never matches.
     */
    private static final Pattern ALL_CAPS = Pattern.compile("\\b([A-Z]{2,})\\b");
    private static final Pattern STRIP_ALL = Pattern.compile(
        "(?i)§[0-9a-fk-orx]|§x(§[0-9a-f]){6}");

    /**
     * Languages prewarmed on every title; "it" is absent because handle sends Italian text
     * unchanged.
     */
    private static final List<String> ALL_TARGET_LANGS = List.of("en", "es");

    public TitlesListener(MultiPlanet plugin) {
        this.plugin = plugin;
        register();
    }

    /**
     * Requests already in flight can still add their results after this clears the maps.
     */
    public void clearCache() {
        translationCache.clear();
        pendingTranslations.clear();
    }

    /**
     * The enabled flag is read on each packet, so toggling it in config takes effect without
     * re-registering.
     */
    private void register() {
        ProtocolLibrary.getProtocolManager().addPacketListener(
            new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Server.SET_TITLE_TEXT,
                PacketType.Play.Server.SET_SUBTITLE_TEXT) {

                @Override
                public void onPacketSending(PacketEvent event) {
                    if (!plugin.getConfig().getBoolean("translation.titles.enabled", true)) return;
                    handle(event);
                }
            }
        );
    }

    /**
     * A cache miss makes resolveTranslation return the original legacy text, which the equality
     * check then treats as "leave the packet alone". Any exception is only logged at debug level,
     * and the packet is still sent as it was.
     */
    private void handle(PacketEvent event) {
        Player player = event.getPlayer();
        if (player == null || !player.isOnline()) return;

        PacketContainer packet = event.getPacket();
        String jsonStr = extractJson(packet);
        if (jsonStr == null || jsonStr.isBlank()) return;

        try {
            Component comp = GsonComponentSerializer.gson().deserialize(jsonStr);
            String legacy = LEGACY_HEX.serialize(comp);
            if (legacy.isBlank()) return;

            String lang = plugin.getDatabaseManager().getLanguage(player.getUniqueId());
            if (lang == null) lang = "en";

            MarkedText marked = prepareMarkedText(legacy);
            // Prewarming runs before the language check, so Italian players' titles still queue
            // English and Spanish translations.
            prewarmAllLangs(marked.text(), legacy);

            if (lang.equalsIgnoreCase("it")) return;

            String translated = resolveTranslation(marked, legacy, lang);
            if (translated == null || translated.equalsIgnoreCase(legacy)) return;

            TextComponent result = LEGACY_HEX.deserialize(translated);
            injectJson(packet, GsonComponentSerializer.gson().serialize(result));

        } catch (Exception ex) {
            plugin.logDebug("TitlesListener error: " + ex.getMessage(), "TITLES");
        }
    }

    /**
     * For each target language a request is sent unless the key is cached or a request began
     * within PENDING_TIMEOUT_MS. For example, a request at t=1000 blocks calls at t=4000, but one
     * at t=7000 sends a new request. Blank results are not cached, so a later call retries once
     * the pending entry is gone.
     */
    private void prewarmAllLangs(String text, String legacyText) {
        for (String lang : ALL_TARGET_LANGS) {
            final String cacheKey = lang + ":" + text;
            if (translationCache.containsKey(cacheKey)) continue;

            Long pendingAt = pendingTranslations.get(cacheKey);
            boolean staleOrMissing = (pendingAt == null)
                || (System.currentTimeMillis() - pendingAt > PENDING_TIMEOUT_MS);
            if (!staleOrMissing) continue;

            pendingTranslations.put(cacheKey, System.currentTimeMillis());
            plugin.logDebug("TITLE prewarm → lang=" + lang + " text='" + text + "'", "TITLES");

            plugin.getTranslationEngine()
                .translate("auto", lang, text)
                .thenAccept(res -> {
                    if (res != null && !res.isBlank()) translationCache.put(cacheKey, res);
                    // The pending entry is removed on the server thread, whether the request
                    // succeeded or failed.
                    plugin.getServer().getScheduler()
                        .runTask(plugin, () -> pendingTranslations.remove(cacheKey));
                })
                .exceptionally(ex -> {
                    plugin.getServer().getScheduler()
                        .runTask(plugin, () -> pendingTranslations.remove(cacheKey));
                    return null;
                });
        }
    }

    /**
     * Example: "§aHello §lWORLD" becomes segments ("§a","Hello ") and ("§a§l","WORLD"). These are
     * tagged as "[C0]Hello [/C0][C1]WORLD[/C1]". ALL_CAPS then saves "WORLD" at index 0 and leaves
     * marker 0 in its place.
     */
    private MarkedText prepareMarkedText(String legacy) {
        List<Segment> segs = extractColoredSegments(legacy);
        List<String> saved = new ArrayList<>();

        StringBuilder mb = new StringBuilder();
        for (int i = 0; i < segs.size(); i++) {
            String content = segs.get(i).text();
            if (!content.isEmpty()) mb.append("[C").append(i).append("]").append(content).append("[/C").append(i).append("]");
        }
        String marked = mb.toString();

        List<String> exceptions = plugin.getConfig().getStringList("bypass_words");
        // Bypass words are matched first, case-insensitively and on word boundaries. Their indices
        // in saved come before any all-caps words. Each configured entry may be followed by one
        // optional character from the bracketed class.
        if (exceptions != null && !exceptions.isEmpty()) {
            StringBuilder sb = new StringBuilder("(?i)\\b(");
            for (int i = 0; i < exceptions.size(); i++) {
                sb.append(Pattern.quote(exceptions.get(i))).append("[sSSub]?");
                if (i < exceptions.size() - 1) sb.append("|");
            }
            sb.append(")\\b");
            Matcher m = Pattern.compile(sb.toString()).matcher(marked);
            StringBuffer sb2 = new StringBuffer();
            while (m.find()) {
                int idx = saved.size();
                saved.add(m.group());
                // The replacement holds only the marker and digits, so it has no "$" or backslash
                // for appendReplacement to interpret.
                m.appendReplacement(sb2, BYPASS_MARKER + String.valueOf(idx) + BYPASS_MARKER);
            }
            m.appendTail(sb2);
            marked = sb2.toString();
        }
        Matcher cm = ALL_CAPS.matcher(marked);
        StringBuffer cb = new StringBuffer();
        while (cm.find()) {
            int idx = saved.size();
            saved.add(cm.group(1));
            cm.appendReplacement(cb, BYPASS_MARKER + String.valueOf(idx) + BYPASS_MARKER);
        }
        cm.appendTail(cb);
        marked = cb.toString();

        // Placeholders get their own index sequence starting at 0. The final trim also changes the
        // cache key.
        List<String> phs = new ArrayList<>();
        Matcher pm = PLACEHOLDER.matcher(marked);
        StringBuffer sb3 = new StringBuffer();
        int idx = 0;
        while (pm.find()) {
            phs.add(pm.group());
            pm.appendReplacement(sb3, PLACEHOLDER_MARKER + String.valueOf(idx++) + PLACEHOLDER_MARKER);
        }
        pm.appendTail(sb3);
        marked = sb3.toString().trim();

        return new MarkedText(marked, segs, phs, saved);
    }

    private String resolveTranslation(MarkedText marked, String fallbackLegacy, String lang) {
        String text = marked.text();
        String clean = text
            .replaceAll("\\[/?C\\d+\\]", "")
            .replaceAll(PLACEHOLDER_MARKER + "\\d+" + PLACEHOLDER_MARKER, "")
            .replaceAll(BYPASS_MARKER + "\\d+" + BYPASS_MARKER, "")
            .trim();

        // When only tags and markers remain, nothing is worth translating, so the masked text is
        // rebuilt directly.
        if (clean.isEmpty()) {
            return rebuild(marked.segments(), text, marked.placeholders(), marked.protectedWords());
        }

        // This is the same key prewarmAllLangs built from marked.text(), so a hit means that
        // language's request has finished.
        String cacheKey = lang + ":" + text;
        if (translationCache.containsKey(cacheKey)) {
            return rebuild(marked.segments(), translationCache.get(cacheKey), marked.placeholders(), marked.protectedWords());
        }

        return fallbackLegacy;
    }

    /**
     * Walks the legacy string. A colour code (0-f or a full 14-char §x hex run) resets formatting.
     * Codes k-o accumulate, §r clears both, and other codes are skipped. Example: "§c§lHi §rthere"
     * yields ("§c§l","Hi ") and ("","there"). A trailing lone § is kept as text.
     */
    private List<Segment> extractColoredSegments(String legacy) {
        List<Segment> out = new ArrayList<>();
        if (legacy == null || legacy.isEmpty()) return out;
        String currentColor = "", currentFmt = "";
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < legacy.length(); ) {
            char ch = legacy.charAt(i);
            if (ch == '§' && i + 1 < legacy.length()) {
                char code = Character.toLowerCase(legacy.charAt(i + 1));
                // A §x without six valid hex pairs falls through and is skipped as an unknown
                // two-char code.
                if (code == 'x' && i + 13 < legacy.length()) {
                    String hexSeq = legacy.substring(i, i + 14);
                    if (hexSeq.matches("§x(§[0-9a-fA-F]){6}")) {
                        if (!current.isEmpty()) { out.add(new Segment(currentColor + currentFmt, current.toString())); current = new StringBuilder(); }
                        currentColor = hexSeq; currentFmt = "";
                        i += 14; continue;
                    }
                }
                if (code == 'r') {
                    if (!current.isEmpty()) { out.add(new Segment(currentColor + currentFmt, current.toString())); current = new StringBuilder(); }
                    currentColor = ""; currentFmt = ""; i += 2; continue;
                }
                if ("0123456789abcdef".indexOf(code) >= 0) {
                    if (!current.isEmpty()) { out.add(new Segment(currentColor + currentFmt, current.toString())); current = new StringBuilder(); }
                    currentColor = "§" + code; currentFmt = ""; i += 2; continue;
                }
                if ("klmno".indexOf(code) >= 0) {
                    if (!current.isEmpty()) { out.add(new Segment(currentColor + currentFmt, current.toString())); current = new StringBuilder(); }
                    String f = "§" + code;
                    if (!currentFmt.contains(f)) currentFmt += f;
                    i += 2; continue;
                }
                i += 2; continue;
            }
            current.append(ch); i++;
        }
        if (!current.isEmpty()) out.add(new Segment(currentColor + currentFmt, current.toString()));
        if (out.isEmpty()) out.add(new Segment("", legacy));
        return out;
    }

    /**
     * Placeholders are restored first, then protected words, and an out-of-range word index
     * becomes empty. Finally each tagged span is emitted with its segment's prefix, and text
     * outside tag pairs is dropped. Example: "[C0]Ciao [/C0][C1]MONDO[/C1]" with prefixes §a and
     * §a§l gives "§aCiao §a§lMONDO".
     */
    private String rebuild(List<Segment> segs, String template, List<String> phs, List<String> saved) {
        for (int i = 0; i < phs.size(); i++)
            template = template.replace(PLACEHOLDER_MARKER + String.valueOf(i) + PLACEHOLDER_MARKER, phs.get(i));
        Matcher bm = BYPASS_MARKER_PAT.matcher(template);
        StringBuffer bsb = new StringBuffer();
        while (bm.find()) {
            int idx = Integer.parseInt(bm.group(1));
            // quoteReplacement keeps "$" or backslashes in saved words literal.
            bm.appendReplacement(bsb, Matcher.quoteReplacement(idx < saved.size() ? saved.get(idx) : ""));
        }
        bm.appendTail(bsb);
        template = bsb.toString();
        Matcher m = SEG_TAG_PAT.matcher(template);
        // If the translation lost every tag pair, leftover tags and colour codes are stripped and
        // the whole text takes the first segment's prefix.
        if (!m.find()) {
            String clean = STRIP_ALL.matcher(template.replaceAll("\\[/?C\\d+\\]", "")).replaceAll("");
            String base = segs.isEmpty() ? "" : segs.get(0).prefix();
            return base + clean;
        }
        StringBuilder sb = new StringBuilder();
        m.reset();
        while (m.find()) {
            int idx = Integer.parseInt(m.group(1));
            String content = m.group(2);
            String color = idx < segs.size() ? segs.get(idx).prefix() : "";
            if (!color.isEmpty()) sb.append(color);
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Prefers the first chat-component field, then a raw first field that is already a wrapped
     * component. Any failure yields null, which makes handle skip the packet.
     */
    private String extractJson(PacketContainer packet) {
        try {
            if (packet.getChatComponents().size() > 0) {
                WrappedChatComponent wcc = packet.getChatComponents().read(0);
                return wcc != null ? wcc.getJson() : null;
            }
            Object raw = packet.getModifier().read(0);
            if (raw instanceof WrappedChatComponent wcc) return wcc.getJson();
            return null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Writes to the same field extractJson reads; a failed write is ignored, so the packet goes
     * out unchanged.
     */
    private void injectJson(PacketContainer packet, String json) {
        try {
            if (packet.getChatComponents().size() > 0) {
                packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
                return;
            }
            Object raw = packet.getModifier().read(0);
            if (raw instanceof WrappedChatComponent)
                packet.getModifier().write(0, WrappedChatComponent.fromJson(json));
        } catch (Exception ignored) {}
    }

    /**
     * prefix is the colour plus the formatting codes active for this text, ready to prepend in
     * rebuild.
     */
    private record Segment(String prefix, String text) {}
    /**
     * placeholders is indexed by placeholder markers, and protectedWords by bypass markers.
     */
    private record MarkedText(String text, List<Segment> segments, List<String> placeholders, List<String> protectedWords) {}
}
