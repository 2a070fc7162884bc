/*
 * Rewrites outgoing action bar packets so each player sees the text in their stored language,
 * using translations that are fetched asynchronously and cached. For each packet, the chat JSON
 * becomes a §-coded legacy string. That string is split into styled segments and wrapped in [Cn]
 * tags, and bypass words, all-caps words and placeholders are swapped for indexed markers. The
 * marked text is sent for translation in every language of ALL_TARGET_LANGS in the background. The
 * packet is only rewritten when a cached translation for the player's language already exists;
 * rebuild then restores markers and styles before the text is written back as JSON.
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
 * Intercetta i pacchetti Action Bar in uscita e traduce il messaggio per il giocatore.
 */
public class ActionBarListener implements Listener {

    private final MultiPlanet plugin;
    /**
     * Keyed by "lang:markedText". prewarmAllLangs and resolveTranslation must build the key
     * identically or no hit is ever found. Entries leave only through clearCache.
     */
    private final Map<String, String> translationCache = new ConcurrentHashMap<>();
    /**
     * Same keys as the cache, each holding the time its request started, so a text repeated over
     * many packets triggers one request instead of one per packet.
     */
    private final Map<String, Long> pendingTranslations = new ConcurrentHashMap<>();
    /**
     * A pending entry older than this counts as lost, and the next packet with that text sends the
     * request again.
     */
    private static final long PENDING_TIMEOUT_MS = 5000L;

    /**
     * Produces § codes, with hex colours as §x followed by six §-digit pairs, the form that
     * extractColoredSegments and STRIP_ALL parse.
     */
    private static final LegacyComponentSerializer LEGACY_HEX = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .build();

    private record ColoredSegment(String style, String text) {}
    /**
     * The backreference requires the closing index to equal the opening one, and the lazy group
     * stops at the first matching close.
     */
    private static final Pattern SEG_TAG_PAT = Pattern.compile("\\[C(\\d+)\\](.*?)\\[/C\\1\\]", Pattern.DOTALL);

    private static final char BYPASS_MARKER = '\u2302';
    /**
     * A bypassed word becomes marker, index, marker, an opaque token that rebuild maps back
     * through bypassWords.
     */
    private static final Pattern BYPASS_MARKER_PAT = Pattern.compile(BYPASS_MARKER + "(\\d+)" + BYPASS_MARKER);

    private static final char PLACEHOLDER_MARKER = '\u25CA';
    /**
     * Matches %name% placeholders, except those starting with multiplanet_translate_ in any case,
     * and &# hex codes; both are kept verbatim through translation.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("(?i)%((?!multiplanet_translate_)[^%]+)%|&#[a-fA-F0-9]{6}");
    /**
     * Words of two or more capitals, such as PVP in "Join PVP now", stay untranslated.
     */
    private static final Pattern ALL_CAPS = Pattern.compile("\\b([A-Z]{2,})\\b");
    private static final Pattern STRIP_ALL = Pattern.compile("(?i)§[0-9a-fk-orx]|§x(§[0-9a-f]){6}");

    private static final List<String> ALL_TARGET_LANGS = List.of("en", "es");

    private record MarkedText(String text, List<ColoredSegment> segments, List<String> placeholders, List<String> bypassWords) {}

    /**
     * Registration happens here, so the packet listener is live as soon as the object exists.
     */
    public ActionBarListener(MultiPlanet plugin) {
        this.plugin = plugin;
        register();
    }

    /**
     * Also drops in-flight marks, so the next packets request translations again; a request
     * already running can still fill the cache after this.
     */
    public void clearCache() {
        translationCache.clear();
        pendingTranslations.clear();
    }

    private void register() {
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Server.SET_ACTION_BAR_TEXT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                // The flag is read on every packet, so toggling it takes effect without
                // re-registering.
                if (!plugin.getConfig().getBoolean("translation.actionbar.enabled", true)) return;
                handle(event);
            }
        });
    }

    private void handle(PacketEvent event) {
        Player player = event.getPlayer();
        if (player == null || !player.isOnline()) return;

        PacketContainer packet = event.getPacket();
        String json = extractJson(packet);
        if (json == null || json.isBlank()) return;

        try {
            Component component = GsonComponentSerializer.gson().deserialize(json);
            String legacyText = LEGACY_HEX.serialize(component);
            if (legacyText.isBlank()) return;

            // Players with no stored language are treated as English.
            String lang = plugin.getDatabaseManager().getLanguage(player.getUniqueId());
            if (lang == null) lang = "en";

            MarkedText marked = prepareMarkedText(legacyText);
            // Prewarming runs before the Italian check, so a text seen only by Italian players
            // still gets English and Spanish translations cached.
            prewarmAllLangs(marked.text());
            if (lang.equalsIgnoreCase("it")) return;
            // On a cache miss this returns legacyText, so the first packets of a new text go out
            // untranslated until the async result lands.
            String result = resolveTranslation(marked, legacyText, lang);
            if (result == null || result.equalsIgnoreCase(legacyText)) return;

            TextComponent translated = LEGACY_HEX.deserialize(result);
            String resultJson = GsonComponentSerializer.gson().serialize(translated);
            injectJson(packet, resultJson);

        } catch (Exception ex) {
            // Any failure leaves the packet as it was, since injectJson is the last step.
            plugin.logDebug("ActionBarListener error: " + ex.getMessage(), "ACTIONBAR");
        }
    }

    /**
     * Sends at most one request per language and text. For example, a text first seen at t=0 is
     * skipped again at t=3000 ms and re-requested at t=6000 ms if no result has arrived.
     */
    private void prewarmAllLangs(String textToTranslate) {
        for (String targetLang : ALL_TARGET_LANGS) {
            String cacheKey = targetLang + ":" + textToTranslate;
            if (translationCache.containsKey(cacheKey)) continue;
            Long pendingAt = pendingTranslations.get(cacheKey);
            boolean expired = pendingAt != null && (System.currentTimeMillis() - pendingAt) > PENDING_TIMEOUT_MS;
            if (pendingAt != null && !expired) continue;
            pendingTranslations.put(cacheKey, System.currentTimeMillis());
            plugin.logDebug("ACTIONBAR prewarm → lang=" + targetLang + " text='" + textToTranslate + "'", "ACTIONBAR");
            plugin.getTranslationEngine().translate("auto", targetLang, textToTranslate)
                    .thenAccept(data -> {
                        // Null or blank results are not cached, so the text is requested again
                        // once its pending mark is gone.
                        if (data != null && !data.isBlank()) translationCache.put(cacheKey, data);
                        // The pending mark is removed on the server thread whether or not a usable
                        // result came back.
                        plugin.getServer().getScheduler().runTask(plugin, () -> pendingTranslations.remove(cacheKey));
                    })
                    .exceptionally(ex -> {
                        plugin.getServer().getScheduler().runTask(plugin, () -> pendingTranslations.remove(cacheKey));
                        return null;
                    });
        }
    }

    /**
     * Order matters: segments are tagged first, then configured bypass words, then all-caps words,
     * then placeholders. For example, "§aHello §lWORLD %player%" gives segments (§a,"Hello ") and
     * (§a§l,"WORLD %player%"), marked text "[C0]Hello [/C0][C1]", bypass marker 0, a space,
     * placeholder marker 0, "[/C1]", with bypassWords [WORLD] and placeholders [%player%].
     */
    private MarkedText prepareMarkedText(String legacyText) {
        List<ColoredSegment> segments = extractColoredSegments(legacyText);
        List<String> bypassWords = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            String segText = segments.get(i).text();
            // Empty segments get no tag but keep their index, so tag numbers always match
            // positions in segments.
            if (segText.isEmpty()) continue;
            sb.append("[C").append(i).append("]").append(segText).append("[/C").append(i).append("]");
        }
        String marked = sb.toString();

        List<String> bpsList = plugin.getConfig().getStringList("bypass_words");
        if (bpsList != null && !bpsList.isEmpty()) {
            StringBuilder bp = new StringBuilder("(?i)\\b(");
            for (int i = 0; i < bpsList.size(); i++) {
                // Each entry is quoted, so regex characters in config words match literally.
                bp.append(Pattern.quote(bpsList.get(i))).append("[sSSub]?");
                if (i < bpsList.size() - 1) bp.append("|");
            }
            bp.append(")\\b");
            Matcher bm = Pattern.compile(bp.toString()).matcher(marked);
            StringBuffer sbf = new StringBuffer();
            while (bm.find()) {
                // One list serves both bypass passes, so all-caps indices continue after the
                // configured words and each marker index is unique.
                int idx = bypassWords.size();
                bypassWords.add(bm.group());
                bm.appendReplacement(sbf, BYPASS_MARKER + String.valueOf(idx) + BYPASS_MARKER);
            }
            bm.appendTail(sbf);
            marked = sbf.toString();
        }

        Matcher acm = ALL_CAPS.matcher(marked);
        StringBuffer sbf2 = new StringBuffer();
        while (acm.find()) {
            int idx = bypassWords.size();
            bypassWords.add(acm.group(1));
            acm.appendReplacement(sbf2, BYPASS_MARKER + String.valueOf(idx) + BYPASS_MARKER);
        }
        acm.appendTail(sbf2);
        marked = sbf2.toString();

        List<String> placeholders = new ArrayList<>();
        Matcher pm = PLACEHOLDER.matcher(marked);
        StringBuffer sb2 = new StringBuffer();
        int idx = 0;
        while (pm.find()) {
            placeholders.add(pm.group());
            pm.appendReplacement(sb2, PLACEHOLDER_MARKER + String.valueOf(idx++) + PLACEHOLDER_MARKER);
        }
        pm.appendTail(sb2);
        marked = sb2.toString().trim();

        return new MarkedText(marked, segments, placeholders, bypassWords);
    }

    /**
     * Returns the rebuilt cached translation, or original when none is cached yet; handle treats
     * an unchanged result as leaving the packet alone.
     */
    private String resolveTranslation(MarkedText marked, String original, String lang) {
        String markedText = marked.text();
        String textOnly = markedText
                .replaceAll("\\[/?C\\d+\\]", "")
                .replaceAll(PLACEHOLDER_MARKER + "\\d+" + PLACEHOLDER_MARKER, "")
                .replaceAll(BYPASS_MARKER + "\\d+" + BYPASS_MARKER, "")
                .trim();
        // A text made only of tags and markers is rebuilt as it is, without a cache lookup.
        if (textOnly.isEmpty()) return rebuild(marked.segments(), markedText, marked.placeholders(), marked.bypassWords());

        String cacheKey = lang + ":" + markedText;
        if (translationCache.containsKey(cacheKey)) {
            return rebuild(marked.segments(), translationCache.get(cacheKey), marked.placeholders(), marked.bypassWords());
        }
        return original;
    }

    /**
     * Splits a § string into runs sharing one style. A colour or hex code replaces the colour and
     * clears formats, k to o formats accumulate once each, §r clears both, and other codes are
     * skipped. For example, "§cA§lB§9C" gives (§c,"A"), (§c§l,"B") and (§9,"C").
     */
    private List<ColoredSegment> extractColoredSegments(String legacy) {
        List<ColoredSegment> segments = new ArrayList<>();
        if (legacy == null || legacy.isEmpty()) return segments;
        String curStyle = "", curFormats = "";
        StringBuilder textBuf = new StringBuilder();
        int i = 0;
        while (i < legacy.length()) {
            char c = legacy.charAt(i);
            // A § at the very end has no code after it and is kept as text.
            if (c != '§' || i + 1 >= legacy.length()) { textBuf.append(c); i++; continue; }
            char next = legacy.charAt(i + 1);
            char nextLc = Character.toLowerCase(next);
            // A hex code spans 14 chars, so it is tested only when i+13 is in range; a malformed
            // §x falls through to the unknown-code skip.
            if (nextLc == 'x' && i + 13 < legacy.length()) {
                String potentialHex = legacy.substring(i, i + 14);
                if (potentialHex.matches("§x(§[0-9a-fA-F]){6}")) {
                    if (textBuf.length() > 0) { segments.add(new ColoredSegment(curStyle + curFormats, textBuf.toString())); textBuf = new StringBuilder(); }
                    curStyle = potentialHex; curFormats = ""; i += 14; continue;
                }
            }
            if (nextLc == 'r') {
                if (textBuf.length() > 0) { segments.add(new ColoredSegment(curStyle + curFormats, textBuf.toString())); textBuf = new StringBuilder(); }
                curStyle = ""; curFormats = ""; i += 2; continue;
            }
            if ("0123456789abcdef".indexOf(nextLc) >= 0) {
                if (textBuf.length() > 0) { segments.add(new ColoredSegment(curStyle + curFormats, textBuf.toString())); textBuf = new StringBuilder(); }
                curStyle = "§" + nextLc; curFormats = ""; i += 2; continue;
            }
            if ("klmno".indexOf(nextLc) >= 0) {
                if (textBuf.length() > 0) { segments.add(new ColoredSegment(curStyle + curFormats, textBuf.toString())); textBuf = new StringBuilder(); }
                String fmt = "§" + nextLc;
                if (!curFormats.contains(fmt)) curFormats += fmt;
                i += 2; continue;
            }
            i += 2;
        }
        if (textBuf.length() > 0) segments.add(new ColoredSegment(curStyle + curFormats, textBuf.toString()));
        // Input made only of codes yields no runs, so the whole string becomes one unstyled
        // segment.
        if (segments.isEmpty()) segments.add(new ColoredSegment("", legacy));
        return segments;
    }

    /**
     * Undoes prepareMarkedText: placeholders first, then bypass words, then segment tags turned
     * back into styles. Indices past a list's end become empty text or no style.
     */
    private String rebuild(List<ColoredSegment> segments, String translated, List<String> placeholders, List<String> bypassWords) {
        for (int idx = 0; idx < placeholders.size(); idx++)
            translated = translated.replace(PLACEHOLDER_MARKER + String.valueOf(idx) + PLACEHOLDER_MARKER, placeholders.get(idx));

        Matcher bm = BYPASS_MARKER_PAT.matcher(translated);
        StringBuffer sbf = new StringBuffer();
        while (bm.find()) {
            int idx = Integer.parseInt(bm.group(1));
            // quoteReplacement keeps any $ or \ in a restored word literal.
            bm.appendReplacement(sbf, Matcher.quoteReplacement(idx < bypassWords.size() ? bypassWords.get(idx) : ""));
        }
        bm.appendTail(sbf);
        translated = sbf.toString();

        Matcher matcher = SEG_TAG_PAT.matcher(translated);
        // If the translator dropped every tag pair, stray tags and § codes are removed and the
        // whole text takes the first segment's style.
        if (!matcher.find()) {
            String clean = translated.replaceAll("\\[/?C\\d+\\]", "");
            clean = STRIP_ALL.matcher(clean).replaceAll("");
            return (segments.isEmpty() ? "" : segments.get(0).style()) + clean;
        }
        StringBuilder result = new StringBuilder();
        matcher.reset();
        // Only content inside matched pairs is appended, in the order the pairs appear in the
        // translation, each prefixed by its own segment's style.
        while (matcher.find()) {
            int idx = Integer.parseInt(matcher.group(1));
            String content = matcher.group(2);
            String style = idx < segments.size() ? segments.get(idx).style() : "";
            if (!style.isEmpty()) result.append(style);
            result.append(content);
        }
        return result.toString();
    }

    /**
     * Prefers the chat component field and otherwise reads the first generic field if it holds a
     * WrappedChatComponent. Any error yields null, which makes handle skip the packet.
     */
    private String extractJson(PacketContainer packet) {
        try {
            if (packet.getChatComponents().size() > 0) {
                WrappedChatComponent comp = packet.getChatComponents().read(0);
                return comp != null ? comp.getJson() : null;
            }
            Object val = packet.getModifier().read(0);
            if (val instanceof WrappedChatComponent c) return c.getJson();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Writes to the same field extractJson reads from; errors are swallowed and leave the packet
     * unchanged.
     */
    private void injectJson(PacketContainer packet, String json) {
        try {
            if (packet.getChatComponents().size() > 0) {
                packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
                return;
            }
            Object val = packet.getModifier().read(0);
            if (val instanceof WrappedChatComponent) {
                packet.getModifier().write(0, WrappedChatComponent.fromJson(json));
            }
        } catch (Exception ignored) {}
    }
}
