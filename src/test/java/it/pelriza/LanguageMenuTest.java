/*
 * Opens the language menus as a player, clicks through the confirm menu, and checks titles, slot
 * contents, the stored language and the messages sent to the proxy. stats() decodes the bulk
 * statistics messages to sum one player's clicks and language switches. The last tests cover /lang
 * with a language and what a first join does with the client locale.
 */
package it.pelriza;

import static it.pelriza.TestServer.await;
import static it.pelriza.TestServer.awaitSees;
import static it.pelriza.TestServer.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The language menus, /lang it|en|es and the first join. */
class LanguageMenuTest {

    @Test
    void choosingALanguageInTheMenus() throws Exception {
        try (TestServer test = TestServer.start("menu", "velocity-mode", true, "analytics.sync-interval", 1,
                "guis.language.system-items.how-to-use.material", "NOT_A_MATERIAL")) {
            List<byte[]> toProxy = new CopyOnWriteArrayList<>();
            test.server.setProxy((channel, data) -> toProxy.add(data));
            Player steve = test.join("Steve", "en_US");
            test.console("run Steve lang");
            assertEquals("§8Select your Language", steve.getOpenInventory().getTitle());
            assertTrue(sees(steve, "slot 24: PLAYER_HEAD '§6§lEspañol'"));
            assertTrue(sees(steve, "slot 50: STONE '§a§lHow to use'")); // an unknown material shows as stone

            // Slot 24 opens the confirm menu for Spanish. There, slot 11 cancels and slot 13, the
            // head, both lead back to the main menu, while slot 15 confirms.
            test.console("click Steve 24");
            assertEquals("§8Confirm: ES", steve.getOpenInventory().getTitle());
            test.console("click Steve 11"); // cancel
            assertEquals("§8Select your Language", steve.getOpenInventory().getTitle());
            test.console("click Steve 24");
            test.console("click Steve 13"); // the head
            assertEquals("§8Select your Language", steve.getOpenInventory().getTitle());
            test.console("click Steve 24");
            test.console("click Steve 15"); // confirm

            assertNull(steve.getOpenInventory());
            assertEquals("es", test.plugin().getDatabaseManager().getLanguage(steve.getUniqueId()));
            awaitSees(steve, "Tu idioma ha sido actualizado a Español!");
            // The totals must show one language switch and three clicks for Steve, and the first
            // message the proxy gets is PLAYER_CHANGED_LANG.
            await("a switch and three clicks reach the proxy", () -> stats(toProxy, steve)[1] == 1 && stats(toProxy, steve)[0] == 3);
            assertEquals("PLAYER_CHANGED_LANG", new DataInputStream(new ByteArrayInputStream(toProxy.get(0))).readUTF());
        }
    }

    /** Clicks and language switches of the player, summed over the BULK_SERVER_STATS messages. */
    private static long[] stats(List<byte[]> messages, Player player) {
        // Index 0 holds the clicks and index 1 the switches, summed over every bulk message seen
        // so far.
        long[] sums = new long[2];
        for (byte[] data : messages) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                // Other message types on the same channel are skipped.
                if (!in.readUTF().equals("BULK_SERVER_STATS")) continue;
                // After the type come one string and 80 bytes of server totals: two longs, two
                // ints and seven longs (16 + 8 + 56), none of them needed here.
                in.readUTF();
                in.skipBytes(8 * 2 + 4 * 2 + 8 * 7);
                // Each player record is a UUID string, another string, 16 bytes, then clicks,
                // switches and one more long. Every field is read even for other players so the
                // stream stays aligned.
                for (int n = in.readInt(); n > 0; n--) {
                    boolean his = in.readUTF().equals(player.getUniqueId().toString());
                    in.readUTF();
                    in.skipBytes(16);
                    long clicks = in.readLong(), switches = in.readLong();
                    in.readLong();
                    if (his) { sums[0] += clicks; sums[1] += switches; }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sums;
    }

    @Test
    void langWithALanguageOpensTheConfirmMenu() throws Exception {
        try (TestServer test = TestServer.start("lang-it")) {
            Player steve = test.join("Steve", "en_US");
            test.console("run Steve lang it");
            assertEquals("§8Confirm: IT", steve.getOpenInventory().getTitle());
            assertTrue(sees(steve, "slot 13: PLAYER_HEAD '§e§lTarget Language: §6IT'"));
        }
    }

    @Test
    void firstJoinTakesTheClientLocaleOrOpensTheMenu() throws Exception {
        try (TestServer test = TestServer.start("first-join")) {
            Player mario = test.join("Mario", "it_IT");
            assertEquals("it", test.plugin().getDatabaseManager().getLanguage(mario.getUniqueId()));
            awaitSees(mario, "§eit §7"); // general.auto-language, in Italian

            Player hans = test.join("Hans", "de_DE");
            // For de_DE the menu is not open at join nor half a second later; it opens after the
            // message asking Hans to choose.
            assertNull(hans.getOpenInventory());
            Thread.sleep(500);
            assertNull(hans.getOpenInventory());
            awaitSees(hans, "Choose your language in the menu.");
            assertEquals("§8Select your Language", hans.getOpenInventory().getTitle());

            test.server.quit("Mario");
            // A language stored before the first join wins over the es_ES locale: no menu and no
            // auto-language line.
            test.plugin().getDatabaseManager().setLanguage(Server.offlineUuid("Jose"), "en");
            Player jose = test.join("Jose", "es_ES");
            Thread.sleep(1500);
            assertEquals("en", test.plugin().getDatabaseManager().getLanguage(jose.getUniqueId()));
            assertNull(jose.getOpenInventory());
            assertFalse(sees(jose, "§ees §7"));
        }
    }
}
