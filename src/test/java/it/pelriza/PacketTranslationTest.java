/*
 * Starts a fresh test server for each case, joins players with a client locale, makes the server
 * send content through console commands, and checks the lines each player's client recorded.
 * Translation runs off the send path, so the checks either resend a text until the translated form
 * shows up or poll a condition. Text already in the player's language, commands, links and
 * placeholders come through unchanged, while colour codes, hex colours and small caps survive
 * translation. Mid-test, lang admin switches and config keys are flipped to show which kind of
 * packet each one governs.
 */
package it.pelriza;

import static it.pelriza.TestServer.await;
import static it.pelriza.TestServer.awaitSees;
import static it.pelriza.TestServer.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import de.oliver.fancyholograms.api.data.TextHologramData;

import eu.decentsoftware.holograms.api.DecentHologramsAPI;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import me.neznamy.tab.api.TabAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** What the server sends players, translated on its way out: menus, titles, action bar, system messages, name tags,
 *  holograms, PlaceholderAPI and TAB. A text is translated once its translation is cached: sent again, it reads translated. */
class PacketTranslationTest {

    /** Sends the console line until the player's client shows the expected text. */
    private static void sendUntilSeen(TestServer test, String line, Player player, String expected) throws Exception {
        // Sends at most 40 times, 100 ms apart (about 4 s), and stops as soon as the text shows
        // up. The awaitSees call then allows its own 200 × 50 ms and fails with the player's full
        // screen in the message.
        for (int i = 0; i < 40 && !sees(player, expected); i++) {
            test.console(line);
            Thread.sleep(100);
        }
        awaitSees(player, expected);
    }

    @Test
    void menusAreTranslatedKeepingTheirStyle() throws Exception {
        try (TestServer test = TestServer.start("menus")) {
            Player steve = test.join("Steve", "en_US");
            // The expected lines show the command's format: the window title comes first, items
            // are separated by " | ", and lore lines within an item by " ; ".
            test.console("inventory Steve &8Negozio del server | DIAMOND_SWORD &b★ Spada magica ; &7Oggi in offerta ; &7Prezzo: &e%player_name%"
                    + " | DIAMOND Diamond | CHEST &6  ʙᴇɴᴠᴇɴᴜᴛᴏ ɴᴇʟ ɴᴇɢᴏᴢɪᴏ | BOOK &c&lREGOLE DEL SERVER");
            // The translation is word by word: "Oggi in offerta" becomes "Today in offerta". The
            // colour is repeated after the star, and %player_name% is sent unresolved.
            awaitSees(steve, "slot 0: DIAMOND_SWORD '§b★ §bSword magic' [§7Today in offerta, §7Price: §e%player_name%]");
            awaitSees(steve, "slot 2: CHEST '§6  ᴡᴇʟᴄᴏᴍᴇ ɴᴇʟ ꜱʜᴏᴘ'");
            awaitSees(steve, "slot 3: BOOK '§c§lRULES DEL SERVER'");
            // No wait is needed here, because the window has already been drawn by now. "Diamond"
            // is already English, so an en_US player must not get it turned into Italian.
            assertTrue(sees(steve, "slot 1: DIAMOND 'Diamond'"));
            assertFalse(sees(steve, "slot 1: DIAMOND 'Diamante'"));

            test.console("inventory Steve Chest | STONE &7Pietra del mondo");
            awaitSees(steve, "slot 0: STONE '§7Pietra del world'");
            // The vanilla title "Chest" reaches the client as it was sent, while the item in the
            // same window is still translated.
            assertTrue(sees(steve, "menu opened: Chest")); // a vanilla title

            // With the guis switch off, the 500 ms sleep gives a late translation time to appear.
            // The screen was cleared first, so "Welcome" cannot match an older line.
            test.console("lang admin guis guis false");
            steve.screen().clear();
            test.console("inventory Steve &8Negozio | STONE &7Benvenuto nel negozio");
            Thread.sleep(500);
            assertTrue(sees(steve, "slot 0: STONE '§7Benvenuto nel negozio'"));
            assertFalse(sees(steve, "Welcome"));

            // With only the hotbar switch off, slot 9 is still translated, so it is resent until
            // translated. Slot 36, which the hotbar switch covers, arrives untranslated at once,
            // so the last screen line can be checked without waiting.
            test.console("lang admin guis hotbar false");
            for (int i = 0; i < 40 && !sees(steve, "inventory slot 9: STONE '§7Welcome nel shop'"); i++) {
                test.console("item Steve 9 STONE &7Benvenuto nel negozio");
                Thread.sleep(100);
            }
            test.console("item Steve 36 STONE &7Benvenuto nel negozio");
            assertEquals("inventory slot 36: STONE '§7Benvenuto nel negozio'", steve.screen().get(steve.screen().size() - 1));
            // The inventory switch covers slot 9 too, so the slot now stays in Italian.
            test.console("lang admin guis inventory false");
            test.console("item Steve 9 STONE &7Benvenuto nel negozio");
            assertEquals("inventory slot 9: STONE '§7Benvenuto nel negozio'", steve.screen().get(steve.screen().size() - 1));
        }
    }

    @Test
    void titlesSubtitlesAndActionBar() throws Exception {
        try (TestServer test = TestServer.start("titles")) {
            Player steve = test.join("Steve", "en_US");
            Player pepe = test.join("Pepe", "es_ES");
            Player mario = test.join("Mario", "it_IT");
            sendUntilSeen(test, "title Steve &6Benvenuto nel server", steve, "title: §6Welcome nel server");
            sendUntilSeen(test, "subtitle Pepe &7Ciao a tutti", pepe, "subtitle: §7Hola a todos");
            sendUntilSeen(test, "actionbar Steve &eBenvenuto nel mondo", steve, "action bar: §eWelcome nel world");
            // Mario's locale is Italian, the language of the source text, so both lines arrive
            // unchanged and can be read straight away as the last two screen lines.
            test.console("title Mario &6Benvenuto nel server");
            test.console("actionbar Mario &eBenvenuto nel mondo");
            assertEquals(List.of("title: §6Benvenuto nel server", "action bar: §eBenvenuto nel mondo"),
                    mario.screen().subList(mario.screen().size() - 2, mario.screen().size()));

            // Titles stay translated after chat is switched off. The check needs no wait because
            // this title is already cached.
            test.console("lang admin chat false"); // not these switches
            test.console("title Steve &6Benvenuto nel server");
            assertTrue(steve.screen().get(steve.screen().size() - 1).equals("title: §6Welcome nel server"));
            // These keys are changed in the live config with no reload, and the next title and
            // action bar already come through untranslated.
            test.plugin().getConfig().set("translation.titles.enabled", false);
            test.plugin().getConfig().set("translation.actionbar.enabled", false);
            test.console("title Steve &6Benvenuto nel server");
            test.console("actionbar Steve &eBenvenuto nel mondo");
            assertEquals(List.of("title: §6Benvenuto nel server", "action bar: §eBenvenuto nel mondo"),
                    steve.screen().subList(steve.screen().size() - 2, steve.screen().size()));
        }
    }

    @Test
    void systemMessagesKeepPlaceholdersAndLinks() throws Exception {
        try (TestServer test = TestServer.start("system-chat")) {
            Player steve = test.join("Steve", "en_US");
            test.console("message Steve &7Benvenuto nel server! Visita il nostro sito https://example.com/shop %player_name%");
            // The URL and %player_name% are kept word for word, and the client also gets a
            // clickable link for the URL.
            awaitSees(steve, "chat: §7Welcome nel server! Visit the our site https://example.com/shop %player_name% [link: https://example.com/shop]");
            // A text starting with "/" and a text holding a multiplanet_translate placeholder are
            // both sent untranslated, and they arrive at once.
            test.console("message Steve /spawn ciao");
            test.console("message Steve &7%multiplanet_translate_Ciao% ciao");
            assertEquals(List.of("chat: /spawn ciao", "chat: §7%multiplanet_translate_Ciao% ciao"),
                    steve.screen().subList(steve.screen().size() - 2, steve.screen().size()));

            test.console("lang admin holograms false"); // only hologram texts are skipped
            test.console("message Steve &eCiao amici");
            awaitSees(steve, "chat: §eHello friends");
            // A message that begins with "Hologram" counts as hologram text, so with holograms
            // switched off it stays in Italian.
            test.console("message Steve &eHologram ciao amici");
            assertEquals("chat: §eHologram ciao amici", steve.screen().get(steve.screen().size() - 1));

            // Points the plugin at a slow translator for this block only, so "Benvenuto amici",
            // which has no cached translation, stays pending.
            try (ChatTranslationTest.SlowTranslator slow = new ChatTranslationTest.SlowTranslator(2000)) {
                test.plugin().getConfig().set("translator.custom-url", slow.url());
                long start = System.nanoTime();
                test.console("message Steve &eBenvenuto amici"); // the server does not wait for the translator
                // 1_000_000_000 ns is one second, well under the translator's hold, so the console
                // command must return before the translation does.
                assertTrue(System.nanoTime() - start < 1_000_000_000L);
                test.console("message Steve &eCiao amici"); // cached, and a command: both wait behind the held one
                test.console("message Steve /menu");
                awaitSees(steve, "chat: /menu");
                // The messages arrive in the order they were sent: the cached message and the
                // command only reach the client after the held translation.
                assertEquals(List.of("chat: §eWelcome friends", "chat: §eHello friends", "chat: /menu"),
                        steve.screen().subList(steve.screen().size() - 3, steve.screen().size()));
            }
        }
    }

    @Test
    void entityNameTags() throws Exception {
        try (TestServer test = TestServer.start("nametags")) {
            Player steve = test.join("Steve", "en_US");
            sendUntilSeen(test, "nametag Steve &eBenvenuto nel negozio", steve, "name: §eWelcome nel shop");
            // The hex colour written as &x&f&f&0&0&0&0 reaches the client as §#ff0000 in front of
            // the translated words.
            sendUntilSeen(test, "nametag Steve &x&f&f&0&0&0&0Benvenuto nel negozio", steve, "name: §#ff0000Welcome nel shop");
        }
    }

    @Test
    void hologramLinesAreWrappedAndShownTranslated() throws Exception {
        try (TestServer test = TestServer.start("holograms")) {
            Player steve = test.join("Steve", "en_US");
            test.console("hologram dh welcome &6Benvenuto nel server | %player_name% | &7----- | &eBenvenuto %player_name%");
            test.console("hologram fh shop &bNegozio del server | %player_name% | ★★★");
            // After the reload, both hologram plugins hold rewritten lines. Lines with words to
            // translate are wrapped in %multiplanet_translate_…%, and a lone placeholder, a dash
            // rule or stars are left as they are.
            test.console("lang reload");
            List<String> dh = DecentHologramsAPI.get().getHologramManager().getHologram("welcome").getPage(0).getLines().stream()
                    .map(HologramLine::getContent).toList();
            // An inner %player_name% becomes ___player_name___, so its percent signs cannot close
            // the outer placeholder early.
            assertEquals(List.of("%multiplanet_translate_&6Benvenuto nel server%", "%player_name%", "&7-----",
                    "%multiplanet_translate_&eBenvenuto ___player_name___%"), dh);
            TextHologramData fh = (TextHologramData) FancyHologramsPlugin.get().getHologramManager().getHologram("shop").getData();
            assertEquals(List.of("%multiplanet_translate_&bNegozio del server%", "%player_name%", "★★★"), fh.getText());

            // Each show resends the hologram until one more line reads translated, with the last
            // line checked first and then the first line.
            sendUntilSeen(test, "show Steve welcome", steve, "hologram welcome: §eWelcome Steve");
            sendUntilSeen(test, "show Steve welcome", steve, "hologram welcome: §6Welcome nel server");
            sendUntilSeen(test, "show Steve shop", steve, "hologram shop: §bShop del server");
        }
    }

    @Test
    void placeholderTranslateKeepsColoursPlaceholderAndSmallCaps() throws Exception {
        try (TestServer test = TestServer.start("papi")) {
            Player mario = test.join("Mario", "it_IT");
            Player pepe = test.join("Pepe", "es_ES");
            // Mario is Italian, so the text comes back at once with only the colour and
            // ___player_name___ resolved.
            assertEquals("§6Benvenuto Mario", PlaceholderAPI.setPlaceholders(mario, "%multiplanet_translate_&6Benvenuto ___player_name___%"));
            String text = "%multiplanet_translate_&6Benvenuto ___player_name___ nel mondo%";
            // The first lookup starts the translation, and the await then polls until the cached
            // Spanish text is returned.
            PlaceholderAPI.setPlaceholders(pepe, text);
            await("translation", () -> PlaceholderAPI.setPlaceholders(pepe, text).equals("§6Bienvenido Pepe nel mundo"));
            String smallCaps = "%multiplanet_translate_&bʙᴇɴᴠᴇɴᴜᴛᴏ ɴᴇʟ ᴍᴏɴᴅᴏ%";
            PlaceholderAPI.setPlaceholders(pepe, smallCaps);
            // The Spanish result is written back in small caps like the source text, with its
            // colour code kept.
            await("small caps", () -> PlaceholderAPI.setPlaceholders(pepe, smallCaps).equals("§bʙɪᴇɴᴠᴇɴɪᴅᴏ ɴᴇʟ ᴍᴜɴᴅᴏ"));
        }
    }

    @Test
    void tabPlaceholderIsRegistered() throws Exception {
        try (TestServer test = TestServer.start("tab")) {
            Player steve = test.join("Steve", "en_US");
            // The TAB placeholder is registered, and for Steve it resolves to an empty string, so
            // the brackets come back with nothing between them.
            assertEquals("[]", TabAPI.getInstance().getPlaceholderManager().apply(steve, "[%multiplanet_tab_translate%]"));
        }
    }
}
