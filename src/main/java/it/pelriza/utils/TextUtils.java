/*
 * Turns &-style color codes, including &#RRGGBB hex, into section-sign codes, strips every color
 * code form, and converts legacy text into Adventure components or plain text. colorize is the
 * base step: toComponent and plainText both run their input through it first.
 */
package it.pelriza.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;

/**
 * Colori legacy (&amp; e &amp;#RRGGBB) e testo semplice.
 */
public final class TextUtils {

    private static final Pattern HEX = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Alternatives are tried left to right: &#RRGGBB hex, the expanded §x§R§R§G§G§B§B form, then
     * single codes, with & or § and either case.
     */
    private static final Pattern ALL_CODES = Pattern.compile("(?i)[&§]#[0-9a-f]{6}|[&§]x([&§][0-9a-f]){6}|[&§][0-9a-fk-orx]");

    private TextUtils() {}

    public static String colorize(String text) {
        // Null becomes an empty string here and in stripColors, so callers never get null back.
        if (text == null) return "";
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        // For example, "&#FF8800Hi &aok" becomes "§x§F§F§8§8§0§0Hi &aok", and
        // translateAlternateColorCodes then turns &a into §a.
        while (m.find()) {
            StringBuilder hex = new StringBuilder("§x");
            for (char c : m.group(1).toCharArray()) hex.append('§').append(c);
            m.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    public static String stripColors(String text) {
        // For example, "&aHi §x§F§F§0§0§0§0there" becomes "Hi there".
        return text == null ? "" : ALL_CODES.matcher(text).replaceAll("");
    }

    public static Component toComponent(String text) {
        // Legacy section codes are parsed only after colorize, so & input works too.
        return LegacyComponentSerializer.legacySection().deserialize(colorize(text));
    }

    public static String plainText(String text) {
        return PlainTextComponentSerializer.plainText().serialize(toComponent(text));
    }
}
