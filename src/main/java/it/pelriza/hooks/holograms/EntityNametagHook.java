/*
 * Translates entity name tags as they are sent, by rewriting outgoing entity-metadata packets
 * through a ProtocolLib listener that patchAllHolograms registers. For each value at the two name
 * indices on an entity that no hologram plugin owns, handle reads the component as § legacy text.
 * prepareMarkedText then masks colours, bypass words, all-caps words and placeholders.
 * prewarmAllLangs starts background translations, and when the player's language already has a
 * cached result, rebuild restores the masked pieces before the value is written back. Translation
 * is asynchronous, so the first packet for a new text goes out unchanged and later packets use the
 * cached result.
 */
package it.pelriza.hooks.holograms;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import it.pelriza.MultiPlanet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class EntityNametagHook implements HologramHook {

    private final MultiPlanet plugin;
    /**
     * Maps "lang:markedText" to the translated marked text; only clearCache removes entries.
     */
    private final Map<String, String> translationCache = new ConcurrentHashMap<>();
    /**
     * Maps a cache key to the time in milliseconds when its request started, so the same text is
     * not requested again while a request is in flight.
     */
    private final Map<String, Long> pendingTranslations = new ConcurrentHashMap<>();
    /**
     * A pending entry older than 5000 ms counts as stale, and the text may be requested again.
     */
    private static final long PENDING_TIMEOUT_MS = 5_000L;

    /**
     * Data-value indices whose contents handle treats as names; values at all other indices pass
     * through untouched.
     */
    private static final int IDX_CUSTOM_NAME = 2;
    private static final int IDX_CUSTOM_NAME_TEXT = 23;

    /**
     * Languages requested ahead of time for every name seen, whatever the viewer's own language.
     */
    private static final List<String> ALL_TARGET_LANGS = List.of("en", "es");

    /**
     * Reads and writes § legacy text including hex colours; it turns components into text and
     * translations back into components.
     */
    private static final LegacyComponentSerializer LEGACY_HEX = LegacyComponentSerializer.builder().character('§').hexColors().build();
    private static final GsonComponentSerializer GSON = GsonComponentSerializer.gson();
    private static final Pattern HEX_SHORT = Pattern.compile("§#([0-9a-fA-F]{6})");
    private static final Pattern HEX_LONG = Pattern.compile("§x(§[0-9a-fA-F]){6}");
    /**
     * Removes §# hex codes, §x sequences and single § codes, ignoring case.
     */
    private static final Pattern STRIP_ALL = Pattern.compile("(?i)§#[0-9a-fA-F]{6}|§x(§[0-9a-f]){6}|§[0-9a-fk-orx]");
    /**
     * Matches [Cn]text[/Cn] only when both tags carry the same number, through the backreference;
     * DOTALL lets the text span line breaks.
     */
    private static final Pattern SEG_TAG_PAT = Pattern.compile("\\[C(\\d+)\\](.*?)\\[/C\\1\\]", Pattern.DOTALL);
    private static final char BYPASS_MARKER = '⌂';
    private static final Pattern BYPASS_MARKER_PAT = Pattern.compile("⌂(\\d+)⌂");
    private static final char PLACEHOLDER_MARKER = '◊';
    /**
     * Matches %name% tokens other than multiplanet_translate ones, as well as &#rrggbb colour
     * codes, so neither is sent to the translator.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("(?i)%((?!multiplanet_translate_)[^%]+)%|&#[a-fA-F0-9]{6}");
    /**
     * Words of two or more capital letters are kept unchanged; each is masked as a bypass word.
     */
    private static final Pattern ALL_CAPS = Pattern.compile("\\b([A-Z]{2,})\\b");

    private final boolean isFancyHologramsEnabled;
    private final boolean isDecentHologramsEnabled;

    /**
     * §# followed by fewer than six hex digits, e.g. "§#12" in "§#12G"; this is removed before
     * parsing so the stray code does not show up as text.
     */
    private static final Pattern HEX_MALFORMED = Pattern.compile("§#[0-9a-fA-F]{0,5}(?![0-9a-fA-F])");

    /**
     * Plugin states are read once here, so a plugin enabled later is not seen by this hook.
     */
    public EntityNametagHook(MultiPlanet plugin) {
        this.plugin = plugin;
        this.isFancyHologramsEnabled = Bukkit.getPluginManager().isPluginEnabled("FancyHolograms");
        this.isDecentHologramsEnabled = Bukkit.getPluginManager().isPluginEnabled("DecentHolograms");
    }

    @Override
    public String getPluginName() {
        return "EntityNametag (ProtocolLib)";
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
    }

    @Override
    public void patchAllHolograms() {
        // Only registers the packet listener; the per-packet work happens in handle.
        registerPacketListener();
        plugin.getLogger().info("[MultiPlanet] EntityNametagHook caricato.");
    }

    /**
     * Drops cached results and pending flags, but requests already in flight can still add entries
     * after this returns.
     */
    public void clearCache() {
        translationCache.clear();
        pendingTranslations.clear();
    }

    private void registerPacketListener() {
        ProtocolLibrary.getProtocolManager().addPacketListener(
                new PacketAdapter(plugin, ListenerPriority.HIGHEST, PacketType.Play.Server.ENTITY_METADATA) {
                    @Override
                    public void onPacketSending(PacketEvent event) {
                        // The config is read for every packet, so changing the flag takes effect
                        // without re-registering.
                        if (!plugin.getConfig().getBoolean("translation.holograms", true))
                            return;
                        final Player player;
                        if ((player = event.getPlayer()) == null || !player.isOnline())
                            return;
                        handle(event.getPacket(), player);
                    }
                });
    }

    private void handle(PacketContainer packet, Player player) {
        final List<WrappedDataValue> values;
        try {
            // Packet layouts without a data-value list throw here; such packets are sent
            // unchanged.
            values = packet.getDataValueCollectionModifier().read(0);
        } catch (Exception ignored) {
            return;
        }
        if (values == null || values.isEmpty())
            return;
        // Entities that a hologram plugin owns are skipped; the entity ID comes from the packet's
        // first integer field.
        if (isRegisteredHologram(packet.getIntegers().read(0), player))
            return;

        boolean dirty = false;
        // Changes are made on a copy, which is written back at the end only if a value changed.
        final List<WrappedDataValue> copy = new ArrayList<>(values);
        for (WrappedDataValue dv : copy) {
            if (dv.getIndex() != IDX_CUSTOM_NAME && dv.getIndex() != IDX_CUSTOM_NAME_TEXT)
                continue;
            final Object rawValue = dv.getValue();
            if (rawValue == null)
                continue;
            final String legacy = extractLegacy(rawValue);

            if (legacy == null || legacy.isBlank())
                continue;
            final String plain = stripColors(legacy).trim();
            if (plain.isEmpty())
                continue;
            if (!containsTranslatableText(plain))
                continue;

            // Looked up for each name value; a player with no stored language is treated as "en".
            String player_lang = plugin.getDatabaseManager().getLanguage(player.getUniqueId());
            if (player_lang == null)
                player_lang = "en";

            final MarkedText marked = prepareMarkedText(legacy);
            // Translations are requested before the Italian check, so even packets sent to Italian
            // players warm the cache for the other languages.
            prewarmAllLangs(marked.text());

            // Players whose language is "it" receive the original text.
            if (player_lang.equalsIgnoreCase("it"))
                continue;

            // A cache miss returns the original legacy text, which the equality check below then
            // skips; a translation that differs only in letter case is also not applied.
            final String translated = resolveTranslation(marked, legacy, player_lang);
            if (translated == null || translated.equalsIgnoreCase(legacy))
                continue;
            try {
                // Translated legacy text is parsed into a component and serialised to JSON so that
                // ProtocolLib can wrap it.
                final WrappedChatComponent wcc = WrappedChatComponent.fromJson(
                        GSON.serialize(LEGACY_HEX.deserialize(translated)));
                // The Optional wrapper is kept when the original value had one, so the value's
                // type does not change.
                dv.setValue(rawValue instanceof Optional ? Optional.of(wcc) : wcc);
                dirty = true;
            } catch (Exception e) {
                plugin.logDebug("EntityNametag inject error: " + e.getMessage(), "HOLOGRAMS");
            }
        }
        if (dirty)
            packet.getDataValueCollectionModifier().write(0, copy);
    }

    /**
     * Requests a translation for each target language unless one is cached or pending. For
     * example, a key marked pending at t=0 is skipped at t=3000, but at t=6000 it is stale and
     * requested again.
     */
    private void prewarmAllLangs(String text) {
        for (final String lang : ALL_TARGET_LANGS) {
            final String key = lang + ":" + text;
            if (translationCache.containsKey(key))
                continue;
            final Long pendingTs = pendingTranslations.get(key);
            final boolean stale = pendingTs != null
                    && System.currentTimeMillis() - pendingTs > PENDING_TIMEOUT_MS;
            if (pendingTs != null && !stale)
                continue;
            pendingTranslations.put(key, System.currentTimeMillis());
            plugin.logDebug("NAMETAG prewarm → lang=" + lang + " text='" + text + "'", "HOLOGRAMS");
            // The source language is passed as "auto".
            plugin.getTranslationEngine().translate("auto", lang, text)
                    .thenAccept(result -> {
                        // Null or blank results are not cached, so once the pending flag clears, a
                        // later packet asks again.
                        if (result != null && !result.isBlank())
                            translationCache.put(key, result);
                        // The pending flag is removed through a scheduled main-thread task, both
                        // on success and in the exceptionally branch.
                        plugin.getServer().getScheduler().runTask(plugin,
                                () -> pendingTranslations.remove(key));
                    })
                    .exceptionally(ex -> {
                        plugin.getServer().getScheduler().runTask(plugin,
                                () -> pendingTranslations.remove(key));
                        return null;
                    });
        }
    }

    // Wraps each colour segment in [Cn] tags, then masks bypass words, all-caps words and placeholders
    // so they survive translation unchanged.
    private MarkedText prepareMarkedText(String rawText) {
        // Example: "§eHello §bWORLD %player%" gives segments ("§e","Hello ") and ("§b","WORLD
        // %player%"), then "[C0]Hello [/C0][C1]⌂0⌂ ◊0◊[/C1]", with bypass list ["WORLD"] and
        // placeholder list ["%player%"].
        final List<ColoredSegment> segments = extractColoredSegments(rawText);
        final List<String> bypassWords = new ArrayList<>();

        final StringBuilder sb = new StringBuilder();
        // Tags use the segment's index in the list, so rebuild can look up each segment's style
        // from the tag number.
        for (int i = 0; i < segments.size(); i++) {
            final String t = segments.get(i).text();
            if (!t.isEmpty())
                sb.append("[C").append(i).append("]").append(t).append("[/C").append(i).append("]");
        }
        String marked = sb.toString();

        final List<String> bypassWordsList = plugin.getConfig().getStringList("bypass_words");
        if (bypassWordsList != null && !bypassWordsList.isEmpty()) {
            final StringBuilder regexBuilder = new StringBuilder("(?i)\\b(");
            for (int i = 0; i < bypassWordsList.size(); i++) {
                // Each configured word is quoted, so regex characters in the config are matched
                // literally.
                regexBuilder.append(Pattern.quote(bypassWordsList.get(i))).append("[sSSub]?");
                if (i < bypassWordsList.size() - 1)
                    regexBuilder.append("|");
            }
            regexBuilder.append(")\\b");

            final Matcher bm = Pattern.compile(regexBuilder.toString()).matcher(marked);
            final StringBuffer sbb = new StringBuffer();
            while (bm.find()) {
                // Bypass words and all-caps words share one list and one numbering, so all-caps
                // indices continue after the configured words.
                final int idx = bypassWords.size();
                bypassWords.add(bm.group());
                bm.appendReplacement(sbb, BYPASS_MARKER + String.valueOf(idx) + BYPASS_MARKER);
            }
            bm.appendTail(sbb);
            marked = sbb.toString();
        }

        final Matcher bc = ALL_CAPS.matcher(marked);
        final StringBuffer sbc = new StringBuffer();
        while (bc.find()) {
            final int idx = bypassWords.size();
            bypassWords.add(bc.group(1));
            bc.appendReplacement(sbc, BYPASS_MARKER + String.valueOf(idx) + BYPASS_MARKER);
        }
        bc.appendTail(sbc);
        marked = sbc.toString();

        final List<String> placeholders = new ArrayList<>();
        final Matcher mp = PLACEHOLDER.matcher(marked);
        final StringBuffer sbp = new StringBuffer();
        // Placeholders are numbered on their own, with ◊ markers, in a separate list.
        int idx = 0;
        while (mp.find()) {
            placeholders.add(mp.group());
            mp.appendReplacement(sbp, PLACEHOLDER_MARKER + String.valueOf(idx++) + PLACEHOLDER_MARKER);
        }
        mp.appendTail(sbp);
        marked = sbp.toString().trim();

        return new MarkedText(marked, segments, placeholders, bypassWords);
    }

    /**
     * Removes tags and markers to check whether any translatable text remains; if none does, the
     * marked text is rebuilt without translation. For example, "[C0]⌂0⌂[/C0]" leaves nothing.
     * Otherwise it looks up the cache, using the same key format as prewarmAllLangs, and returns
     * the original text on a miss.
     */
    private String resolveTranslation(MarkedText mt, String originalText, String lang) {
        final String toTranslate = mt.text();
        final String textOnly = toTranslate
                .replaceAll("\\[/?C\\d+\\]", "")
                .replaceAll(PLACEHOLDER_MARKER + "\\d+" + PLACEHOLDER_MARKER, "")
                .replaceAll(BYPASS_MARKER + "\\d+" + BYPASS_MARKER, "")
                .trim();
        if (textOnly.isEmpty())
            return rebuild(mt.segments(), toTranslate, mt.placeholders(), mt.bypassWords());

        final String key = lang + ":" + toTranslate;
        if (translationCache.containsKey(key))
            return rebuild(mt.segments(), translationCache.get(key), mt.placeholders(), mt.bypassWords());

        return originalText;
    }

    /**
     * Splits legacy text into runs of style and text. A style is the current colour plus any
     * format codes added after it, and a new colour or §r clears those format codes. For example,
     * "§a§lHi §cyou" gives ("§a§l","Hi ") and ("§c","you").
     */
    private List<ColoredSegment> extractColoredSegments(String text) {
        final List<ColoredSegment> segments = new ArrayList<>();
        if (text == null || text.isEmpty())
            return segments;
        text = HEX_MALFORMED.matcher(text).replaceAll("");
        String curStyle = "";
        String curMods = "";
        StringBuilder curText = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // A § at the very end fails this test and is kept as ordinary text.
            if (c == '§' && i + 1 < text.length()) {
                final char next = text.charAt(i + 1);
                // The check that i+7 is within the text guarantees the full eight-character
                // §#rrggbb candidate can be read.
                if (next == '#' && i + 7 < text.length()) {
                    final String candidate = text.substring(i, i + 8);
                    if (candidate.matches("§#[0-9a-fA-F]{6}")) {
                        if (curText.length() > 0) {
                            segments.add(new ColoredSegment(curStyle + curMods, curText.toString()));
                            curText = new StringBuilder();
                        }
                        curStyle = candidate;
                        curMods = "";
                        // Adding 7 here plus the loop's increment skips all eight characters of
                        // the code.
                        i += 7;
                        continue;
                    }
                }
                final char lc = Character.toLowerCase(next);
                if (lc == 'x' && i + 13 < text.length()) {
                    final String candidate = text.substring(i, i + 14);
                    if (candidate.matches("§x(§[0-9a-fA-F]){6}")) {
                        if (curText.length() > 0) {
                            segments.add(new ColoredSegment(curStyle + curMods, curText.toString()));
                            curText = new StringBuilder();
                        }
                        curStyle = candidate;
                        curMods = "";
                        // Adding 13 here plus the loop's increment skips the fourteen-character §x
                        // sequence.
                        i += 13;
                        continue;
                    }
                }
                if (lc == 'r') {
                    if (curText.length() > 0) {
                        segments.add(new ColoredSegment(curStyle + curMods, curText.toString()));
                        curText = new StringBuilder();
                    }
                    curStyle = "";
                    curMods = "";
                    i++;
                    continue;
                }
                if ("0123456789abcdef".indexOf(lc) >= 0) {
                    if (curText.length() > 0) {
                        segments.add(new ColoredSegment(curStyle + curMods, curText.toString()));
                        curText = new StringBuilder();
                    }
                    // The colour code is stored in lower case, while hex styles keep their
                    // original case.
                    curStyle = "§" + lc;
                    curMods = "";
                    i++;
                    continue;
                }
                if ("klmno".indexOf(lc) >= 0) {
                    if (curText.length() > 0) {
                        segments.add(new ColoredSegment(curStyle + curMods, curText.toString()));
                        curText = new StringBuilder();
                    }
                    final String mod = "§" + lc;
                    if (!curMods.contains(mod))
                        curMods += mod;
                    i++;
                    continue;
                }
                // A § followed by an unknown character is dropped together with that character.
                i++;
                continue;
            }
            curText.append(c);
        }
        if (curText.length() > 0)
            segments.add(new ColoredSegment(curStyle + curMods, curText.toString()));
        // Text made only of codes gives no runs, so it is kept whole as one unstyled segment.
        if (segments.isEmpty())
            segments.add(new ColoredSegment("", text));
        return segments;
    }

    /**
     * Restores placeholders first, then bypass words, then segment styles. When at least one
     * matched [Cn]...[/Cn] pair survives, the output is each pair's style followed by its text, in
     * order, and text outside the pairs is not included. For example,
     * "[C0]Ciao[/C0][C1]mondo[/C1]" with styles §e and §b becomes "§eCiao§bmondo".
     */
    private String rebuild(List<ColoredSegment> segments, String translated, List<String> placeholders,
            List<String> bypassWords) {
        for (int i = 0; i < placeholders.size(); i++)
            translated = translated.replace(PLACEHOLDER_MARKER + String.valueOf(i) + PLACEHOLDER_MARKER, placeholders.get(i));

        final Matcher mb = BYPASS_MARKER_PAT.matcher(translated);
        final StringBuffer sbb = new StringBuffer();
        while (mb.find()) {
            final int ri = Integer.parseInt(mb.group(1));
            // quoteReplacement keeps $ or \ inside a word literal; a marker whose index is out of
            // range becomes an empty string.
            mb.appendReplacement(sbb, Matcher.quoteReplacement(ri < bypassWords.size() ? bypassWords.get(ri) : ""));
        }
        mb.appendTail(sbb);
        translated = sbb.toString();

        final Matcher m = SEG_TAG_PAT.matcher(translated);
        if (m.find()) {
            final StringBuilder sb = new StringBuilder();
            // Resets the matcher after the first find, which only checked for a pair, so the loop
            // starts again from the beginning.
            m.reset();
            while (m.find()) {
                final int idx = Integer.parseInt(m.group(1));
                final String tag = m.group(2);
                final String style = idx < segments.size() ? segments.get(idx).style() : "";
                if (!style.isEmpty())
                    sb.append(style);
                sb.append(tag);
            }
            return sb.toString();
        }
        // When the translator lost every complete pair, tags and colours are stripped and the
        // first segment's style is applied to the whole text.
        final String clean = stripColors(translated.replaceAll("\\[/?C\\d+\\]", ""));
        return (segments.isEmpty() ? "" : segments.get(0).style()) + clean;
    }

    /**
     * Malformed hex codes are removed first, so that STRIP_ALL does not leave part of them behind;
     * null becomes "".
     */
    private String stripColors(String text) {
        if (text == null)
            return "";
        text = HEX_MALFORMED.matcher(text).replaceAll("");
        return STRIP_ALL.matcher(text).replaceAll("");
    }

    /**
     * An empty Optional gives null, and any exception also gives null, which handle treats as
     * nothing to translate.
     */
    private String extractLegacy(Object raw) {
        try {
            if (raw instanceof Optional<?>)
                return ((Optional<?>) raw).map(this::wccToLegacy).orElse(null);
            return wccToLegacy(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * JSON that is not an object or array is taken as a bare string: surrounding quotes are
     * removed but escapes are left as they are. Objects and arrays are converted to § legacy text,
     * and on a parse failure the raw JSON is returned. Other values are first tried as a native
     * component handle, then as a String, which is parsed as JSON when it starts with "{", and
     * otherwise fall back to toString().
     */
    private String wccToLegacy(Object raw) {
        if (raw instanceof WrappedChatComponent wcc) {
            final String json = wcc.getJson();
            if (json == null)
                return null;
            if (!json.startsWith("{") && !json.startsWith("[")) {
                if (json.startsWith("\"") && json.endsWith("\""))
                    return json.substring(1, json.length() - 1);
                return json;
            }
            try {
                return LEGACY_HEX.serialize(GSON.deserialize(json));
            } catch (Exception e) {
                return json;
            }
        }
        try {
            return wccToLegacy(WrappedChatComponent.fromHandle(raw));
        } catch (Exception ignored) {
        }
        if (raw instanceof String s) {
            if (s.startsWith("{")) {
                try {
                    return LEGACY_HEX.serialize(GSON.deserialize(s));
                } catch (Exception e) {
                    return s;
                }
            }
            return s;
        }
        return raw.toString();
    }

    /**
     * True as soon as any character is a letter or falls in one of the three fixed code-point
     * ranges; text of only digits and symbols is not translated.
     */
    private boolean containsTranslatableText(String plainText) {
        for (int i = 0; i < plainText.length(); i++) {
            final char c = plainText.charAt(i);
            if (Character.isLetter(c))
                return true;
            if ((c >= 0x1D00 && c <= 0x1D7F) || (c >= 0xA700 && c <= 0xA7FF) || (c >= 0x0250 && c <= 0x02AF))
                return true;
        }
        return false;
    }

    /**
     * Checks the entity found in the player's current world for DecentHolograms metadata keys or a
     * persistent-data namespace. When FancyHolograms is enabled, it also compares each hologram's
     * entity ID for this player, found by reflection, and checks that plugin's metadata and
     * namespace. Throwable is caught, so missing classes or methods lead to the next check and
     * finally false.
     */
    private boolean isRegisteredHologram(int entityId, Player player) {
        try {
            Entity bEntity = ProtocolLibrary.getProtocolManager().getEntityFromID(player.getWorld(), entityId);
            if (bEntity != null) {
                if (bEntity.hasMetadata("dh-hologram") || bEntity.hasMetadata("dvh-hologram"))
                    return true;
                for (org.bukkit.NamespacedKey key : bEntity.getPersistentDataContainer().getKeys()) {
                    if (key.getNamespace().equalsIgnoreCase("decentholograms"))
                        return true;
                }
            }
        } catch (Throwable ignored) {
        }

        if (isFancyHologramsEnabled) {
            try {
                for (de.oliver.fancyholograms.api.hologram.Hologram hologram : de.oliver.fancyholograms.api.FancyHologramsPlugin
                        .get().getHologramManager().getHolograms()) {
                    Object holoPlayer = hologram.getClass().getMethod("getPlayer", java.util.UUID.class)
                            .invoke(hologram, player.getUniqueId());
                    if (holoPlayer != null) {
                        int fetchedId = (int) holoPlayer.getClass().getMethod("getEntityId").invoke(holoPlayer);
                        if (fetchedId == entityId)
                            return true;
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                Entity bEntity = ProtocolLibrary.getProtocolManager().getEntityFromID(player.getWorld(), entityId);
                if (bEntity != null) {
                    if (bEntity.hasMetadata("fancyholograms"))
                        return true;
                    for (org.bukkit.NamespacedKey key : bEntity.getPersistentDataContainer().getKeys()) {
                        if (key.getNamespace().equalsIgnoreCase("fancyholograms"))
                            return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * One run of text and the § codes that apply to it.
     */
    private record ColoredSegment(String style, String text) {
    }

    /**
     * Marked text together with the lists that rebuild needs to undo the masking, indexed by the
     * numbers in the tags and markers.
     */
    private record MarkedText(String text, List<ColoredSegment> segments, List<String> placeholders,
            List<String> bypassWords) {
    }
}
