// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): replaces %identifier_params% through the
// registered expansions; unknown placeholders stay as they are. The Player expansion's %player_name% is bundled.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /**
     * reset has no PlaceholderAPI counterpart: it clears every expansion and registers one
     * answering only %player_name%, which the real plugin does not provide until that expansion is
     * installed.
     */
    public static void reset() {
        expansions.clear();
        registerExpansion(new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "player"; }
            @Override public String getAuthor() { return "clip"; }
            @Override public String getVersion() { return "2.0.0"; }
            @Override public String onPlaceholderRequest(Player p, String params) { return params.equals("name") ? p.getName() : null; }
        });
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty()) return false;
        expansions.put(id.toLowerCase(), expansion);
        return true;
    }

    public static boolean isRegistered(String identifier) { return expansions.containsKey(identifier.toLowerCase()); }

    public static String setPlaceholders(Player player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = expansions.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
