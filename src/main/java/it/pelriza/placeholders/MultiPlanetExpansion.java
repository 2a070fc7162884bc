/*
 * PlaceholderAPI expansion serving %multiplanet_translate_<text>%, where "___" inside the text
 * stands for "%". For a player with no language or "it", the text comes back with inner
 * placeholders and colors applied. For other languages, the first request returns the
 * color-formatted original and starts an asynchronous translation whose success stores a rebuilt
 * string in translationCache under "lang:text"; later requests get the cached result. The first
 * %key% is taken out before translating and reinserted at its original word position, original
 * color codes are spread across the translated characters, and small-caps text is normalized to
 * ASCII first and converted back afterwards.
 */
package it.pelriza.placeholders;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;
import it.pelriza.utils.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public class MultiPlanetExpansion extends PlaceholderExpansion {

    private final MultiPlanet plugin;
    private final LanguageManager database;
    /**
     * Keyed "lang:text" and never evicted; it also stores the untouched color format for texts
     * with no letters, so those are not analysed again.
     */
    private final Map<String, String> translationCache = new ConcurrentHashMap<>();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    public MultiPlanetExpansion(MultiPlanet plugin, LanguageManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    @Override public String getIdentifier() { return "multiplanet"; }
    @Override public String getAuthor() { return "ExampleDev"; }
    @Override public String getVersion() { return "1.0.0"; }
    /**
     * true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onPlaceholderRequest(Player p, String identifier) {
        // Without a player there is no language to look up, so an empty string is returned.
        if (p == null) return "";

        if (identifier.startsWith("translate_")) {
            // 10 is the length of "translate_"; example: "translate_Hi___player___" gives
            // "Hi%player%".
            String text = identifier.substring(10).replaceAll("___", "%");
            String lang = database.getLanguage(p.getUniqueId());
            
            if (lang == null || lang.equalsIgnoreCase("it")) {
                return applyAndColorize(p, text);
            }

            String cacheKey = lang + ":" + text;
            // A cached entry can be the translated rebuild or, for letterless text, the plain
            // color format.
            if (translationCache.containsKey(cacheKey)) {
                return applyAndColorize(p, translationCache.get(cacheKey));
            }

            // 1. Analisi Originale
            String colorFormat = LEGACY.serialize(TextUtils.toComponent(text));
            String plainText = TextUtils.stripColors(text);

            // Individuiamo la prima chiave
            String detectedKey = "";
            // Only the first key is removed; any further %keys% stay in the text sent to the
            // engine.
            Matcher keyMatcher = Pattern.compile("%[^%\\s]+%").matcher(plainText);
            if (keyMatcher.find()) detectedKey = keyMatcher.group();

            // 2. Posizionamento della key
            // Trova dove si trova la key
            int keyWordIndex = -1;
            if (!detectedKey.isEmpty() && plainText.contains(detectedKey)) {
                String prefix = plainText.substring(0, plainText.indexOf(detectedKey)).trim();
                // Counts words before the key, e.g. "Balance: %bal% coins" gives prefix "Balance:"
                // and index 1; a key at the start gives 0.
                keyWordIndex = prefix.isEmpty() ? 0 : prefix.split("\\s+").length;
            }

            // 3. Preparazione traduzione (senza la key)
            String textClean = plainText.replace(detectedKey, "").replaceAll("", "").trim();

            boolean isSmallCaps = isSmallCaps(textClean);
            if (isSmallCaps) {
                textClean = normalizeSmallCaps(textClean);
            }

            // Text without any Unicode letter, e.g. "123 %key%", is not translated.
            if (textClean.isBlank() || !textClean.matches(".*\\p{L}.*")) {
                translationCache.put(cacheKey, colorFormat);
                return applyAndColorize(p, colorFormat);
            }

            final String finalKey = detectedKey;
            final int finalKeyWordIndex = keyWordIndex;

            // Not awaited: the return below does not wait. A failure stores nothing, so the next
            // request tries again.
            plugin.getTranslationEngine()
                    .translate("auto", lang, textClean)
                    .thenAccept(translated -> {
                        if (translated != null && !translated.isBlank()) {
                            String finalResult = translated.trim();

                            if (isSmallCaps) finalResult = convertToSmallCaps(finalResult);

                            String rebuilt = rebuildWithColorsAndPlaceholder(colorFormat, finalResult, finalKey, finalKeyWordIndex);
                            
                            translationCache.put(cacheKey, rebuilt);
                        }
                    }).exceptionally(ex -> null);

            // Until the cache is filled the player sees the original wording.
            return applyAndColorize(p, colorFormat);
        }
        // Null marks any other identifier as unknown to PlaceholderAPI.
        return null;
    }

    private String applyAndColorize(Player p, String text) {
        // Inner placeholders such as the reinserted key are resolved for this player before colors
        // are applied.
        return MultiPlanet.colorize(PlaceholderAPI.setPlaceholders(p, text));
    }

    /**
     * Ricostruisce la stringa inserendo il segnaposto nel punto esatto della parola originale
     */
    private String rebuildWithColorsAndPlaceholder(String colorFormat, String translated, String keySection, int splitIndex) {
        // 1. RACCOLTA TAG (Colori e Formattazione)
        Matcher matcher = Pattern.compile("(?i)§[0-9a-fk-or]").matcher(colorFormat);
        // Color tags keep their order and repeats; k–o format tags are kept once each, and §r is
        // dropped.
        java.util.List<String> colorTags = new java.util.ArrayList<>();
        java.util.List<String> formatTags = new java.util.ArrayList<>();

        while (matcher.find()) {
            String tag = matcher.group();
            if (tag.length() == 2 && "klmno".indexOf(tag.charAt(1)) != -1) {
                if (!formatTags.contains(tag.toLowerCase())) {
                    formatTags.add(tag);
                }
            } else if (!tag.equalsIgnoreCase("§r")) {
                colorTags.add(tag);
            }
        }

        // 2. DIVISIONE DELLA TRADUZIONE ATTORNO ALLA KEY
        String finalBefore;
        String finalAfter;

        // Example: translation "Saldo monete" with splitIndex 1 gives before "Saldo" and after
        // "monete"; an index past the word count puts the key at the end.
        if (splitIndex >= 0 && !keySection.isEmpty()) {
            String[] parts = translated.trim().split("\\s+");
            // Inserisce la chiave ESATTAMENTE alla posizione in cui si trovava la parola nell'originale
            int actualIndex = Math.min(splitIndex, parts.length);
            StringBuilder b1 = new StringBuilder();
            for (int i = 0; i < actualIndex; i++) {
                if (i > 0) b1.append(" ");
                b1.append(parts[i]);
            }
            StringBuilder b2 = new StringBuilder();
            for (int i = actualIndex; i < parts.length; i++) {
                if (i > actualIndex) b2.append(" ");
                b2.append(parts[i]);
            }
            finalBefore = b1.toString();
            finalAfter  = b2.toString();
        } else {
            // Fallback: nessuna chiave trovata — usa tutta la traduzione senza segnaposto
            finalBefore = translated;
            finalAfter  = "";
        }

        StringBuilder result = new StringBuilder();
        int[] cIdx = {0};
        // 3. COSTRUZIONE FINALE (Rispettando la densità delle parole tradotte)
        int density = colorTags.isEmpty() ? Integer.MAX_VALUE : Math.max(1, translated.length() / colorTags.size());
        
        // Funzione che applica il prossimo tag colore seguito dai tag di formattazione
        java.util.function.Supplier<Void> applyTags = () -> {
            if (cIdx[0] < colorTags.size()) {
                result.append(colorTags.get(cIdx[0]++));
                for (String fmt : formatTags) result.append(fmt);
            }
            return null;
        };
        // Il primo tag apre la stringa
        applyTags.get();

        // Prima parte tradotta (prima della chiave)
        for (int i = 0; i < finalBefore.length(); i++) {
            result.append(finalBefore.charAt(i));
            if (finalBefore.charAt(i) != ' ') {
                if (cIdx[0] < colorTags.size() && (i + 1) % density == 0) applyTags.get();
            }
        }

        // INSERIMENTO DEL SEGNAPOSTO
        if (!keySection.isEmpty()) {
            // Guarantees one space between the text before the key and the key itself.
            if (!finalBefore.isEmpty() && result.charAt(result.length() - 1) != ' ') {
                result.append(" ");
            }

            // Inserisci la key al suo posto esatto nell'ordine
            result.append(keySection);

            if (!finalAfter.isEmpty()) result.append(" ");
            // Applica il tag successivo dopo la key
            applyTags.get(); 
        }

        // Seconda parte tradotta
        for (int i = 0; i < finalAfter.length(); i++) {
            result.append(finalAfter.charAt(i));
            if (finalAfter.charAt(i) != ' ') {
                if (cIdx[0] < colorTags.size() && (i + 1) % density == 0) applyTags.get();
            }
        }

        // Se rimangono tag non usati, li appendiamo alla fine
        while(cIdx[0] < colorTags.size()) applyTags.get();

        // Collapses whitespace runs to one space and drops codes left dangling at the end.
        return result.toString().replaceAll("\\s{2,}", " ").replaceAll("(§[0-9a-fk-or])+$", "");
    }

    /**
     * More than two small-capital characters are needed, so a stray one does not switch modes.
     */
    private boolean isSmallCaps(String text) {
        int count = 0;
        for (char c : text.toCharArray()) {
            if ("ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ".indexOf(c) != -1) count++;
        }
        return count > 2;
    }

    /**
     * Maps a–z in either case by index to the small-capital set; other characters pass through.
     */
    private String convertToSmallCaps(String text) {
        String normal = "abcdefghijklmnopqrstuvwxyz";
        String special = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            int idx = normal.indexOf(Character.toLowerCase(c));
            sb.append(idx != -1 ? special.charAt(idx) : c);
        }
        return sb.toString();
    }

    /**
     * Inverse of convertToSmallCaps, so the engine receives ordinary lowercase letters.
     */
    private String normalizeSmallCaps(String text) {
        String special = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
        String normal = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            int idx = special.indexOf(c);
            sb.append(idx != -1 ? normal.charAt(idx) : c);
        }
        return sb.toString();
    }
}
