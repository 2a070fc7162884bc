package it.pelriza.listeners;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import it.pelriza.MultiPlanet;
import it.pelriza.utils.ItemUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listener for inventory packet translation.
 * Translates inventory items, titles, and lore into each player's language.
 * 
 * Features:
 * - Preserves color codes (legacy & hex)
 * - Respects bypass_words configuration
 * - Caches translations for performance
 * - Respects vanilla inventory and GUI translation settings
 */
public class GuiListener implements Listener {

    private final MultiPlanet plugin;
    
    // Cache: targetLang:markedText:hasSmallCaps:isUpper -> translatedText
    private final Map<String, String> translationCache = new ConcurrentHashMap<>();
    
    // Pending async translations: cacheKey -> timestamp
    private final Map<String, Long> pendingTranslations = new ConcurrentHashMap<>();
    private final static long PENDING_TIMEOUT_MS = 5000; // 5 seconds timeout for pending translations
    
    // Security: track bypass words changes
    private int lastBypassWordsHash = 0;

    // Placeholder pattern to protect: %placeholder% and &#HEX, skipping already-translated tags
    private static final Pattern PLACEHOLDER = Pattern.compile("(?i)%((?!multiplanet_translate_)[^%]+)%|&#[a-fA-F0-9]{6}");
    
    // Small caps conversion maps
    private static final Map<Character, Character> TO_NORMAL = new HashMap<>();
    private static final Map<Character, Character> TO_SMALLCAPS = new HashMap<>();
    
    static {
        // Each small caps character maps to the letter at the same position
        String normalLetters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String smallCapsLetters = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
        
        for (int i = 0; i < normalLetters.length(); i++) {
            char normal = normalLetters.charAt(i);
            char smallCaps = smallCapsLetters.charAt(i);
            
            // Small caps -> normal letter (same position)
            TO_NORMAL.put(smallCaps, Character.toLowerCase(normal));
            
            // Normal letter -> small caps
            TO_SMALLCAPS.put(Character.toLowerCase(normal), smallCaps);
            TO_SMALLCAPS.put(Character.toUpperCase(normal), smallCaps);
        }
        
        // Add IPA small capital variants
        TO_NORMAL.put('ɪ', 'i');   // U+026A - IPA small capital i
        TO_NORMAL.put('ꜰ', 'f');   // U+A730 - IPA small capital f
        TO_NORMAL.put('ᴏ', 'o');   // U+1D0F - IPA small capital o
        TO_NORMAL.put('ꜱ', 's');   // U+A731 - IPA small capital s
        TO_NORMAL.put('x', 'x');   // U+0078 - plain x
        TO_NORMAL.put('ᴇ', 'e');   // U+1D07 - IPA small capital e
        TO_NORMAL.put('ᴘ', 'p');   // U+1D18 - IPA small capital p
        TO_NORMAL.put('ʀ', 'r');   // U+0280 - IPA letter small capital r
        TO_NORMAL.put('ᴄ', 'c');   // U+1D04 - IPA small capital c
        TO_NORMAL.put('ᴍ', 'm');   // U+1D0D - IPA small capital m
        TO_NORMAL.put('ɴ', 'n');   // U+0274 - IPA small capital n
        TO_NORMAL.put('ʟ', 'l');   // U+029F - IPA small capital l
        TO_NORMAL.put('ᴜ', 'u');   // U+1D1C - IPA small capital u
        TO_NORMAL.put('ᴅ', 'd');   // U+1D05 - IPA small capital d
        TO_NORMAL.put('ʙ', 'b');   // U+0299 - IPA small capital b
        TO_NORMAL.put('ɢ', 'g');   // U+0262 - IPA small capital g
        TO_NORMAL.put('ʜ', 'h');   // U+029C - IPA small capital h
        TO_NORMAL.put('ᴊ', 'j');   // U+1D0A - IPA small capital j
        TO_NORMAL.put('ᴋ', 'k');   // U+1D0B - IPA small capital k
        TO_NORMAL.put('ǫ', 'q');   // U+01EB - Latin small letter q with ogonek
        TO_NORMAL.put('ᴛ', 't');   // U+1D1B - IPA small capital t
        TO_NORMAL.put('ᴠ', 'v');   // U+1D20 - IPA small capital v
        TO_NORMAL.put('ᴡ', 'w');   // U+1D21 - IPA small capital w
        TO_NORMAL.put('ʏ', 'y');   // U+028F - IPA letter small capital y
        TO_NORMAL.put('ᴢ', 'z');   // U+1D22 - IPA small capital z
        TO_NORMAL.put('ᴀ', 'a');   // U+1D00 - IPA small capital a
    }
    
    private static final Pattern STRIP_ALL = Pattern.compile("(?i)§[0-9a-fk-orx]|§x(§[0-9a-f]){6}");

    private static final Pattern LEAD_SPACE = Pattern.compile("^(\\s+)");

    private static final Pattern PREFIX_SYM = Pattern.compile("^([^\\p{L}\\p{N}\\s%&#]\\s*)");
    
    // Vanilla attribute keywords found in item lore
    private static final java.util.Set<String> VANILLA_ATTRIBUTE_KEYWORDS = java.util.Set.of(
        "attack damage", "attack speed", "armor toughness", "knockback resistance",
        "movement speed", "max health", "luck", "reach distance", "mining speed"
    );

    public GuiListener(MultiPlanet plugin) {
        this.plugin = plugin;
        // Initialize security hash
        updateBypassHash();
        registerListeners();
    }
    
    public void clearCache() {
        translationCache.clear();
        pendingTranslations.clear();
        updateBypassHash();
    }
    
    private void registerListeners() {
        // Server: OPEN_WINDOW, SET_SLOT, WINDOW_ITEMS
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.HIGHEST, 
                PacketType.Play.Server.OPEN_WINDOW, 
                PacketType.Play.Server.SET_SLOT, 
                PacketType.Play.Server.WINDOW_ITEMS) {
            @Override
            public void onPacketSending(PacketEvent event) {
                PacketContainer packet = event.getPacket();
                Player player = event.getPlayer();
                TranslationStats stats = new TranslationStats();
                
                if (event.getPacketType() == PacketType.Play.Server.OPEN_WINDOW) {
                    // Check if guis translation is enabled
                    if (plugin.getConfig().getBoolean("translation.guis.guis", true)) {
                        handleTitle(packet, player, stats);
                    }
                } else if (event.getPacketType() == PacketType.Play.Server.SET_SLOT) {
                    // Check if we should translate this slot based on settings
                    int windowId = packet.getIntegers().read(0);
                    int slot = packet.getIntegers().read(2);
                    
                    if (!shouldTranslateSlot(windowId, slot)) {
                        return;
                    }
                    
                    ItemStack item = packet.getItemModifier().read(0);
                    if (processItem(player, item, stats)) {
                        packet.getItemModifier().write(0, item);
                    }
                } else if (event.getPacketType() == PacketType.Play.Server.WINDOW_ITEMS) {
                    // Check window ID and slot settings
                    int windowId = packet.getIntegers().read(0);
                    
                    // Get items list - this maps directly to slots 0-N
                    java.util.List<ItemStack> items = packet.getItemListModifier().read(0);
                    if (items == null) return;
                    
                    boolean changed = false;
                    for (int slot = 0; slot < items.size(); slot++) {
                        if (!shouldTranslateSlot(windowId, slot)) {
                            continue;
                        }
                        
                        ItemStack item = items.get(slot);
                        if (processItem(player, item, stats)) {
                            changed = true;
                        }
                    }
                    if (changed) {
                        packet.getItemListModifier().write(0, items);
                    }
                }
            }
        });
    }
    
    private boolean processItem(Player player, ItemStack item, TranslationStats stats) {
        if (item == null || item.getType() == org.bukkit.Material.AIR || !item.hasItemMeta()) return false;
        
        ItemMeta meta = item.getItemMeta();
        boolean changed = false;

        if (meta.hasDisplayName()) {
            String name = meta.getDisplayName();
            
            // Check if display name differs from vanilla expectation
            if (!isVanillaDisplayName(item, name)) {
                String translated = getOrTranslate(player, name, false);
                if (translated != null && !cleanColors(translated).equalsIgnoreCase(cleanColors(name))) {
                    meta.setDisplayName(translated);
                    changed = true;
                    stats.displayNamesChanged++;
                }
            }
        }

        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            List<String> translatedLore = new ArrayList<>(lore.size());
            boolean loreChanged = false;
            for (String line : lore) {
                // Check if this is a vanilla lore line - if so, use line as-is without translating
                if (isVanillaLoreLine(line)) {
                    translatedLore.add(line);
                    continue;
                }
                
                // Try to translate any non-vanilla lore content
                String translated = getOrTranslate(player, line, true);
                if (translated != null) {
                    translatedLore.add(translated);
                    if (!cleanColors(translated).equalsIgnoreCase(cleanColors(line))) {
                        loreChanged = true;
                        stats.loreLinesChanged++;
                    }
                } else {
                    translatedLore.add(line);
                }
            }
            if (loreChanged) {
                meta.setLore(translatedLore);
                changed = true;
            }
        }
        
        if (changed) {
            item.setItemMeta(meta);
        }
        return changed;
    }

    private void handleTitle(PacketContainer packet, Player player, TranslationStats stats) {
        int size = packet.getChatComponents().size();
        for (int i = 0; i < size; i++) {
            WrappedChatComponent component = packet.getChatComponents().read(i);
            if (component == null) continue;
            
            String rawText = extractRawText(component.getJson());
            if (rawText.isEmpty()) continue;
            
            // Skip vanilla inventory titles
            if (isVanillaTitle(rawText)) continue;
            
            // Skip internal GUI titles (our own plugin's GUIs)
            if (isInternalGui(rawText)) continue;
            
            String translated = getOrTranslate(player, rawText, false);
            
            if (translated != null && !cleanColors(translated).equalsIgnoreCase(cleanColors(rawText))) {
                stats.titlesChanged++;
                // Remove surrounding quotes if present
                if (translated.startsWith("\"") && translated.endsWith("\"") && translated.length() > 1) {
                    translated = translated.substring(1, translated.length() - 1);
                }
                
                // Only center if the original didn't have leading spaces
                boolean hasLeadingSpaces = LEAD_SPACE.matcher(rawText).find();
                if (!hasLeadingSpaces) {
                    translated = centerTitle(translated);
                }
                
                // Rebuild the JSON component
                net.kyori.adventure.text.TextComponent comp = legacySerializer().deserialize(translated);
                String newJson = gsonSerializer().serialize(comp);
                
                packet.getChatComponents().write(i, WrappedChatComponent.fromJson(newJson));
                
                break; 
            }
        }
    }

    private String getOrTranslate(Player player, String text, boolean isLore) {
        if (text == null || text.isEmpty()) return text;
        
        if (text.endsWith("§r§r")) {
           text = text.substring(0, text.length() - 4);
        }

        // Check for bypass words change (security)
        checkBypassSecurity();

        // 1. Normalize (Legacy/MiniMessage to Bukkit Section)
        String clean = normalize(text);
        
        // Remove our internal marker if present
        clean = clean.replaceAll("(?i)%multiplanet_translate_(.*?)%", "$1");
        
        if (cleanColors(clean).trim().isEmpty()) return clean;

        // Get Player Locale
        String targetLang = plugin.getDatabaseManager().getLanguage(player.getUniqueId());
        if (targetLang == null || targetLang.isBlank()) {
            return clean;
        }

        // 2. Extract leading whitespace (preserve exactly as is)
        Matcher spaceMatcher = LEAD_SPACE.matcher(clean);
        String leadSpace = spaceMatcher.find() ? spaceMatcher.group(1) : "";
        String body = clean.substring(leadSpace.length());
        
        // 3. Detect and convert from Small Caps if present
        boolean hasSmallCaps = detectSmallCaps(body);
        if (hasSmallCaps) {
            body = fromSmallCaps(body);
        }
        
        // 4. Detect uppercase style (entire string must be uppercase)
        String bodyClean = cleanColors(body);
        boolean isUpper = bodyClean.equals(bodyClean.toUpperCase()) && !bodyClean.equals(bodyClean.toLowerCase());
        
        // 5. Extract color segments
        List<ColoredSegment> segments = extractColoredSegments(body);
        
        // 6. Detect prefix symbol (only first char of first segment)
        String firstText = segments.isEmpty() ? "" : segments.get(0).text();
        Matcher symMatcher = PREFIX_SYM.matcher(firstText);
        String prefixSymbol = symMatcher.find() ? symMatcher.group(1) : "";
        String prefixColorCode = segments.isEmpty() ? "" : segments.get(0).code();
        
        // 7. Build translation string with markers
        List<String> bypassMatches = new ArrayList<>();

        StringBuilder toTranslate = new StringBuilder();
        Map<Integer, Integer> textToSegment = new LinkedHashMap<>(); // textIndex -> segment index
        
        int textIndex = 0;
        for (int i = 0; i < segments.size(); i++) {
            ColoredSegment seg = segments.get(i);
            String txt = seg.text();
            
            // Remove prefix symbol from first segment if present
            if (i == 0 && !prefixSymbol.isEmpty()) {
                txt = txt.substring(prefixSymbol.length());
            }
            
            if (!txt.isEmpty()) {
                textToSegment.put(textIndex, i);
                toTranslate.append("[C").append(textIndex).append("]")
                          .append(txt).append("[/C").append(textIndex).append("]");
                textIndex++;
            }
        }

        // 8. Protect bypass words
        String finalToTranslate = toTranslate.toString();
        List<String> bbWords = plugin.getConfig().getStringList("bypass_words");
        if (bbWords != null && !bbWords.isEmpty()) {
            StringBuilder bbPat = new StringBuilder("(?i)\\b(");
            for (int i = 0; i < bbWords.size(); i++) {
                bbPat.append(Pattern.quote(bbWords.get(i))).append("[sSSub]?");
                if (i < bbWords.size() - 1) bbPat.append("|");
            }
            bbPat.append(")\\b");

            Pattern bbPattern = Pattern.compile(bbPat.toString());
            Matcher m = bbPattern.matcher(finalToTranslate);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                int id = bypassMatches.size();
                bypassMatches.add(m.group());
                m.appendReplacement(sb, "⌂" + id + "⌂");
            }
            m.appendTail(sb);
            finalToTranslate = sb.toString();
        }

        // 9. Protect placeholders
        List<String> markers = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(finalToTranslate);
        StringBuffer sb = new StringBuffer();
        int idc = 0;
        while (m.find()) {
            markers.add(m.group());
            m.appendReplacement(sb, "◊" + (idc++) + "◊");
        }
        m.appendTail(sb);
        String stripped = sb.toString().trim();

        // 11. Clean stripped text for translation check (remove all markers for checking if content exists)
        String checkStripped = stripped.replaceAll("\\[/?C\\d+\\]", "")
                                      .replaceAll("◊\\d+◊", "")
                                      .replaceAll("⌂\\d+⌂", "");
        
        // Use checkStripped ONLY to determine if translation should happen
        // But use stripped (with markers) for everything else
        if (checkStripped.trim().isEmpty()) {
            // Nothing real to translate (only symbols, placeholders, markers)
            return leadSpace + rebuild(segments, textToSegment, stripped, markers, bypassMatches, 
                                     prefixSymbol, prefixColorCode, hasSmallCaps, isUpper);
        }

        // 12. Check cache
        String cacheKey = targetLang + ":" + stripped + ":" + hasSmallCaps + ":" + isUpper;
        if (translationCache.containsKey(cacheKey)) {
            return leadSpace + rebuild(segments, textToSegment, translationCache.get(cacheKey), markers, bypassMatches,
                                     prefixSymbol, prefixColorCode, hasSmallCaps, isUpper);
        }

        // 13. Check L3 Cache (Locale + cache key)
        String l3Result = plugin.getTranslationCacheL3().getTranslation(targetLang, cacheKey);
        if (l3Result != null) {
            translationCache.put(cacheKey, l3Result);
            return leadSpace + rebuild(segments, textToSegment, l3Result, markers, bypassMatches,
                                     prefixSymbol, prefixColorCode, hasSmallCaps, isUpper);
        }

        // 14. Check if we're already waiting for this translation
        Long pendingTime = pendingTranslations.get(cacheKey);
        boolean pendingExpired = pendingTime != null && 
                          (System.currentTimeMillis() - pendingTime) > PENDING_TIMEOUT_MS;
        
        if (pendingTime == null || pendingExpired) {
            // Start async translation
            pendingTranslations.put(cacheKey, System.currentTimeMillis());
            
            // Send STRIPPED text to API
            plugin.getTranslationEngine().translate("auto", targetLang, stripped)
                .thenAccept(translated -> {
                    // Cache result in L2 and L3
                    if (translated != null && !translated.isBlank()) {
                        translationCache.put(cacheKey, translated);
                        plugin.getTranslationCacheL3().saveTranslation(targetLang, cacheKey, translated);
                        plugin.logDebug("Successfully traducted and cached in L3: " + translated + "'", "DEBUG");
                    }
                    
                    // Resend the open inventory's items to the client via packets
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        pendingTranslations.remove(cacheKey);
                        if (!player.isOnline()) return;
                        
                        try {
                            // Get open inventory
                            org.bukkit.inventory.InventoryView view = player.getOpenInventory();
                            if (view == null) return;
                            Inventory inventory = view.getTopInventory();
                            if (inventory != null) {
                                // Silent update: Create new packets matching player's current items
                                for (int i = 0; i < inventory.getSize(); i++) {
                                    org.bukkit.inventory.ItemStack item = inventory.getItem(i);
                                    if (item == null || item.getType() == Material.AIR) continue;
                                    
                                    // Create SET_SLOT packet manually
                                    try {
                                        PacketContainer updatePacket = ProtocolLibrary.getProtocolManager().createPacket(PacketType.Play.Server.SET_SLOT);
                                        
                                        // set window_id, state_id, slot, item
                                        int windowId = getWindowId(player);
                                        updatePacket.getIntegers().write(0, windowId);
                                        updatePacket.getIntegers().write(1, 0); // State id
                                        updatePacket.getIntegers().write(2, i); // Slot
                                        updatePacket.getItemModifier().write(0, item.clone()); // Item
                                        
                                        ProtocolLibrary.getProtocolManager().sendServerPacket(player, updatePacket);
                                    } catch (Exception ignored) {
                                        // Best effort
                                    }
                                }
                            }
                            player.updateInventory();
                            
                        } catch (Exception ignored) {
                            // ignore
                        }
                    });
                })
                .exceptionally(e -> {
                    plugin.logDebug("ERRORE API Traduction failed for: '" + stripped + "': " + e.getMessage(), "DEBUG");
                    plugin.getServer().getScheduler().runTask(plugin, () -> pendingTranslations.remove(cacheKey));
                    return null;
                });
        }

        // Return original while translating
        return clean;
    }
    
    /**
     * Extract color segments from text.
     */
    private List<ColoredSegment> extractColoredSegments(String text) {
        List<ColoredSegment> segments = new ArrayList<>();
        if (text == null || text.isEmpty()) return segments;
        
        String prefix = "";
        String modifiers = "";
        StringBuilder current = new StringBuilder();
        
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            
            if (c != '\u00A7' || i + 1 >= text.length()) {
                current.append(c);
                i++;
                continue;
            }
            
            char next = Character.toLowerCase(text.charAt(i + 1));
            
            // Hex color: §x§R§R§G§G§B§B
            if (next == 'x' && i + 13 < text.length()) {
                String hex = text.substring(i, i + 14);
                if (hex.matches("§x(§[0-9a-fA-F]){6}")) {
                    if (current.length() > 0) {
                        segments.add(new ColoredSegment(prefix + modifiers, current.toString()));
                        current = new StringBuilder();
                    }
                    prefix = hex;
                    modifiers = "";
                    i += 14;
                    continue;
                }
            }
            
            // Reset
            if (next == 'r') {
                if (current.length() > 0) {
                    segments.add(new ColoredSegment(prefix + modifiers, current.toString()));
                    current = new StringBuilder();
                }
                prefix = "";
                modifiers = "";
                i += 2;
                continue;
            }
            
            // Standard color (0-9, a-f)
            if ("0123456789abcdef".indexOf(next) >= 0) {
                if (current.length() > 0) {
                    segments.add(new ColoredSegment(prefix + modifiers, current.toString()));
                    current = new StringBuilder();
                }
                prefix = "§" + next;
                modifiers = "";
                i += 2;
                continue;
            }
            
            // Modifiers (k, l, m, n, o)
            if ("klmno".indexOf(next) >= 0) {
                if (current.length() > 0) {
                    segments.add(new ColoredSegment(prefix + modifiers, current.toString()));
                    current = new StringBuilder();
                }
                String mod = "§" + next;
                if (!modifiers.contains(mod)) {
                    modifiers += mod;
                }
                i += 2;
                continue;
            }
            
            // Unknown code, skip
            i += 2;
        }
        
        if (current.length() > 0) {
            segments.add(new ColoredSegment(prefix + modifiers, current.toString()));
        }
        
        if (segments.isEmpty()) {
            segments.add(new ColoredSegment("", text));
        }
        
        return segments;
    }
    
    /**
     * Rebuild translated text with color codes.
     */
    private String rebuild(List<ColoredSegment> segments, Map<Integer, Integer> textToSegment,
                          String translated, List<String> markers, List<String> bypass,
                          String prefixSymbol, String prefixColorCode,
                          boolean hasSmallCaps, boolean isUpper) {
        
        // Restore placeholders
        for (int i = 0; i < markers.size(); i++) {
            translated = translated.replace("◊" + i + "◊", markers.get(i));
        }
        
        // Restore bypass words
        Matcher bpm = BYPASS_MARKER_PAT.matcher(translated);
        StringBuffer bpsb = new StringBuffer();
        while (bpm.find()) {
            int idx = Integer.parseInt(bpm.group(1));
            bpm.appendReplacement(bpsb, 
                java.util.regex.Matcher.quoteReplacement(idx < bypass.size() ? bypass.get(idx) : ""));
        }
        bpm.appendTail(bpsb);
        translated = bpsb.toString();
        
        // Check if we have segment markers
        Matcher tagMatcher = SEG_TAG_PAT.matcher(translated);
        boolean hasMarkers = tagMatcher.find();
        
        if (!hasMarkers) {
            // No markers - simple replacement
            String clean = cleanColors(translated.replaceAll("\\[/?C\\d+\\]", ""));
            
            // Simple rebuild without segments
            StringBuilder result = new StringBuilder();
            
            // Get first color code
            String fallbackCode = segments.isEmpty() ? "" : segments.get(0).code();
            
            // Prefix symbol (preserve original)
            if (!prefixSymbol.isEmpty()) {
                result.append(prefixColorCode).append(isUpper ? prefixSymbol.toUpperCase() : prefixSymbol);
            }
            
            // Add color code
            if (!fallbackCode.isEmpty()) {
                result.append(fallbackCode);
            }
            
            // Apply uppercase if needed
            if (isUpper) {
                clean = clean.toUpperCase();
            }
            
            // Apply small caps if needed
            if (hasSmallCaps) {
                result.append(toSmallCaps(clean));
            } else {
                result.append(clean);
            }
            return result.toString();
        }
        
        // Has markers - rebuild with segments
        tagMatcher.reset();
        StringBuilder result = new StringBuilder();
        
        // Prefix symbol (preserve original code and symbol)
        if (!prefixSymbol.isEmpty()) {
            result.append(prefixColorCode).append(isUpper ? prefixSymbol.toUpperCase() : prefixSymbol);
        }
        
        while (tagMatcher.find()) {
            int textIdx = Integer.parseInt(tagMatcher.group(1));
            String content = tagMatcher.group(2);
            
            // Get correct segment (mapped properly)
            int segIdx = textToSegment.getOrDefault(textIdx, textIdx);
            String code = segIdx < segments.size() ? segments.get(segIdx).code() : "";
            
            // Add color code (including modifiers)
            if (!code.isEmpty()) {
                result.append(code);
            }
            
            // Apply uppercase if needed
            if (isUpper) {
                content = content.toUpperCase();
            }
            
            // Apply small caps if needed
            if (hasSmallCaps) {
                result.append(toSmallCaps(content));
            } else {
                result.append(content);
            }
        }
        
        return result.toString();
    }
    
    /**
     * Normalize input to Bukkit legacy section format.
     */
    private String normalize(String t) {
        if (t.startsWith("{") && t.contains("\"text\"")) {
            try {
                net.kyori.adventure.text.Component comp = gsonSerializer().deserialize(t);
                return legacySerializer().serialize(comp);
            } catch (Exception ignored) {}
        }
        if (t.contains("<") && t.contains(">")) {
            try {
                net.kyori.adventure.text.Component comp = net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(t);
                return legacySerializer().serialize(comp);
            } catch (Exception ignored) {}
        }
        return ChatColor.translateAlternateColorCodes('&', t);
    }
    
    /**
     * Strip all color codes from text.
     */
    private String cleanColors(String text) {
        if (text == null) return "";
        return STRIP_ALL.matcher(text).replaceAll("");
    }
    
    /**
     * Check if text uses Small Caps font.
     */
    private boolean detectSmallCaps(String text) {
        String clean = cleanColors(text);
        if (clean.isEmpty()) return false;
        
        for (char c : clean.toCharArray()) {
            if (TO_NORMAL.containsKey(c) && c != 'x') {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Convert Small Caps chars to normal.
     */
    private String fromSmallCaps(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append(TO_NORMAL.getOrDefault(c, c));
        }
        return result.toString();
    }
    
    /**
     * Convert text to Small Caps, preserving color codes.
     */
    private String toSmallCaps(String text) {
        StringBuilder result = new StringBuilder();
        boolean skipNext = false;
        
        for (char c : text.toCharArray()) {
            if (c == '\u00A7') {
                skipNext = true;
                result.append(c);
            } else if (skipNext) {
                skipNext = false;
                result.append(c);
            } else {
                result.append(TO_SMALLCAPS.getOrDefault(c, c));
            }
        }
        return result.toString();
    }
    
    /**
     * Center title text by adding leading spaces.
     */
    private String centerTitle(String text) {
        if (text == null || text.isEmpty()) return text;
        
        String clean = cleanColors(text);
        int length = clean.length();
        
        // Minecraft title width is roughly 32 chars for centering
        int targetWidth = 32;
        if (length >= targetWidth) return text;
        
        int leadingSpaces = (targetWidth - length) / 2;
        return " ".repeat(leadingSpaces) + text;
    }
    
    /**
     * Extract raw text from JSON or legacy text.
     */
    private String extractRawText(String text) {
        if (text == null) return "";
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) {
            text = text.substring(1, text.length() - 1).replace("\\\"", "\"");
        }
        
        if (text.startsWith("{")) {
            try {
                net.kyori.adventure.text.Component comp = gsonSerializer().deserialize(text);
                return legacySerializer().serialize(comp);
            } catch (Exception ignored) {
                return text;
            }
        }
        return text;
    }
    
    /**
     * Update security hash for bypass words.
     */
    private void updateBypassHash() {
        List<String> words = plugin.getConfig().getStringList("bypass_words");
        lastBypassWordsHash = words != null ? words.hashCode() : 0;
    }
    
    /**
     * Check for bypass words changes and clear cache if needed (security).
     */
    private void checkBypassSecurity() {
        List<String> words = plugin.getConfig().getStringList("bypass_words");
        int currentHash = words != null ? words.hashCode() : 0;
        
        if (currentHash != lastBypassWordsHash) {
            translationCache.clear();
            lastBypassWordsHash = currentHash;
        }
    }
    
    /**
     * Check if title is from our internal GUIs (should not be translated).
     */
    private boolean isInternalGui(String text) {
        if (text == null) return false;
        String clean = cleanColors(text);
        
        String configTitle = plugin.getMessage("language.gui-title");
        String configTitleClean = cleanColors(configTitle);
        
        // Check exact match with config or prefix match
        if (clean.equals(configTitleClean) || clean.startsWith("Confirm:")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check if title is a vanilla inventory title (should not be translated).
     * Vanilla titles are: "Chest", "Anvil", "Inventory", "Container", etc.
     */
    private boolean isVanillaTitle(String text) {
        if (text == null || text.isEmpty()) return true;  // Empty = vanilla/null value
        String clean = cleanColors(text).toLowerCase().trim();
        
        if (text.contains("") && clean.length() > 15) return false; 
        
        // Common vanilla titles (English and Italian)
        return clean.equals("chest") || 
               clean.equals("container") || 
               clean.equals("anvil") || 
               clean.equals("inventory") || 
               clean.equals("barrel") || 
               clean.equals("hopper") || 
               clean.equals("furnace") || 
               clean.equals("crafting") || 
               clean.equals("baule") ||  // Italian
               clean.equals("cassa") || 
               clean.equals("incudine") || 
               clean.equals("inventario") ||
               clean.equals("repair & name") ||
               clean.equals("repair & disenchant");
    }
    
    /**
     * Check if item display name is a vanilla (auto-generated) name.
     * Vanilla names match the item type name and are not translated.
     * Custom/Renamed items have different display names.
     */
    private boolean isVanillaDisplayName(ItemStack item, String displayName) {
        if (item == null || displayName == null || displayName.isEmpty()) return true;
        
        String cleanName = cleanColors(displayName).trim().toLowerCase();
        org.bukkit.Material type = item.getType();
        String materialName = type.name().replace("_", " ").toLowerCase();

        // Only standard items can have vanilla names
        if (!ItemUtils.isStandardItem(type)) {
            return false;
        }
        
        // Standard check: Exact match with material name
        if (cleanName.equals(materialName)) return true;
        
        // SPECIAL CASE: Food items have vanilla names that may NOT match materialName
        if (EXCLUDED_FOODS.contains(type)) {
            // Food items have specific English names vs materialName (e.g., "steak" vs "Cooked Beef")
            // Check common English vanilla food names
            if (type == org.bukkit.Material.COOKED_BEEF && cleanName.equals("steak")) return true;
            if (type == org.bukkit.Material.COOKED_CHICKEN && cleanName.equals("roast chicken")) return true;
            if (type == org.bukkit.Material.COOKED_PORKCHOP && cleanName.equals("grilled porkchop")) return true;
            if (type == org.bukkit.Material.ENCHANTED_GOLDEN_APPLE && cleanName.equals("notch apple")) return true;
            
            // Generic: if cleanName is CONTAINED WITHIN or CONTAINS materialName, assume vanilla
            if (materialName.contains(cleanName) || cleanName.contains(materialName)) return true;
        }
        
        // Technical translation keys count as vanilla
        if (!displayName.contains("") || displayName.startsWith("item.") || displayName.startsWith("block.")) return true;
        
        return false;
    }
    
    /**
     * Check if a lore line is a vanilla Minecraft attribute line.
     * Vanilla lore lines include: attack damage, attack speed, armor, movement speed, max health, etc.
     */
    private boolean isVanillaLoreLine(String line) {
        if (line == null || line.isEmpty()) return false;
        
        String clean = cleanColors(line).trim().toLowerCase();
        if (clean.isEmpty()) return false;
        
        // Check basic vanilla patterns
        if (clean.matches(".*when in (main|off) hand.*")) return true;
        if (clean.matches("\\(while on (head|body|feet|legs)\\)")) return true;
        if (clean.startsWith("repair cost")) return true;
        
        if (clean.matches("^[+-]?\\d+(\\.\\d+)?%? .*")) {
            return VANILLA_ATTRIBUTE_KEYWORDS.stream().anyMatch(clean::contains);
        }
        
        return false;
    }

    /**
     * Get the active window ID for a player via reflection.
     */
    private int getWindowId(Player player) {
        try {
            Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
            Field containerField = null;
            
            // 1. Try known names for the container field
            String[] possibleNames = {"", "", "", "", ""};
            
            for (String name : possibleNames) {
                try {
                    containerField = entityPlayer.getClass().getField(name);
                    break;
                } catch (NoSuchFieldException ignored) {}
            }
            
            // 2. Fallback: Search for any field of type Container
            if (containerField == null) {
                Class<?> clazz = entityPlayer.getClass();
                while (clazz != null && containerField == null) {
                    for (Field f : clazz.getDeclaredFields()) {
                        if (f.getType().getSimpleName().contains("Container")) {
                            containerField = f;
                            break;
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }

            if (containerField == null) return 1; // Default safe fallback
            
            containerField.setAccessible(true);
            Object containerMenu = containerField.get(entityPlayer);
            if (containerMenu == null) return 1;
            
            // 3. Extract window id from the container object by known field names
            String[] idNames = {"containerId", "", "windowId"};
            for (String name : idNames) {
                try {
                    Field f = containerMenu.getClass().getField(name);
                    f.setAccessible(true);
                    return (int) f.get(containerMenu);
                } catch (Exception ignored) {}
            }
            
            // 4. Desperate fallback: first positive int field
            for (Field f : containerMenu.getClass().getDeclaredFields()) {
                if (f.getType() == int.class) {
                    f.setAccessible(true);
                    int val = (int) f.get(containerMenu);
                    if (val > 0) return val;
                }
            }
            
            return 1;
        } catch (Exception e) {
            return 1; // Fallback to generic ID 1
        }
    }
    
    /**
     * Check if we should translate items in this slot/window.
     */
    private boolean shouldTranslateSlot(int windowId, int slot) {
        boolean translateGuis = plugin.getConfig().getBoolean("translation.guis.guis", true);
        boolean translateInventory = plugin.getConfig().getBoolean("translation.guis.inventory", true);
        boolean translateHotbar = plugin.getConfig().getBoolean("translation.guis.hotbar", true);
        
        // Window 0 is player inventory
        if (windowId == 0) {
            if (slot >= 36 && slot <= 44 || slot == 45) { // Hotbar (36-44) and offhand (45)
                return translateHotbar;
            }
            return translateInventory; // Main inventory (9-35) and armor (5-8)
        } else {
            // External container (chest, etc.)
            return translateGuis;
        }
    }
    
    private static net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer legacySerializer() {
        return net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection();
    }
    
    private static net.kyori.adventure.text.serializer.gson.GsonComponentSerializer gsonSerializer() {
        return net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson();
    }
    
    // Data record for color segments
    private record ColoredSegment(String code, String text) {}
    
    private static final Pattern SEG_TAG_PAT = Pattern.compile("\\[C(\\d+)\\](.*?)\\[/C\\1\\]", Pattern.DOTALL);
    
    private static final char BYPASS_MARKER = '\u2302';
    private static final Pattern BYPASS_MARKER_PAT = Pattern.compile("⌂(\\d+)⌂");
    private static final char PLACEHOLDER_MARKER = '\u25ca';
    private static final Pattern PLACEHOLDER_MARKER_PAT = Pattern.compile("◊(\\d+)◊");
    private static final java.util.Set<Material> EXCLUDED_FOODS = java.util.EnumSet.of(
            Material.BEEF, Material.COOKED_BEEF,
            Material.CHICKEN, Material.COOKED_CHICKEN,
            Material.PORKCHOP, Material.COOKED_PORKCHOP,
            Material.MUTTON, Material.COOKED_MUTTON,
            Material.RABBIT, Material.COOKED_RABBIT,
            Material.COD, Material.COOKED_COD,
            Material.SALMON, Material.COOKED_SALMON,
            Material.POISONOUS_POTATO, Material.BAKED_POTATO, Material.POTATO,
            Material.CARROT, Material.GOLDEN_CARROT,
            Material.APPLE, Material.GOLDEN_APPLE, Material.ENCHANTED_GOLDEN_APPLE,
            Material.BREAD, Material.COOKIE, Material.CAKE,
            Material.PUMPKIN_PIE, Material.SWEET_BERRIES, Material.GLOW_BERRIES,
            Material.MELON_SLICE, Material.HONEY_BOTTLE,
            Material.SUSPICIOUS_STEW, Material.MUSHROOM_STEW,
            Material.RABBIT_STEW, Material.BEETROOT_SOUP
    );

    private static class TranslationStats {
        int displayNamesChanged = 0;
        int loreLinesChanged = 0;
        int titlesChanged = 0;
    }
}
