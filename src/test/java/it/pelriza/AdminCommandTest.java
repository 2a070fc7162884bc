/*
 * Drives /lang reload, admin, cache and tab completion from the console or as joined players, then
 * checks replies, player screens, config.yml on disk or the plugin's stores. Each test starts its
 * own named server and closes it with try-with-resources. Config checks reread the file, so they
 * prove the plugin saved a change and did not just hold it in memory.
 */
package it.pelriza;

import static it.pelriza.TestServer.awaitSees;
import static it.pelriza.TestServer.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /lang reload, admin, cache and tab completion, typed on the console or by players. */
class AdminCommandTest {

    /**
     * Loads config.yml afresh from the data folder on each call, so every assertion sees what is
     * on disk at that moment.
     */
    private static YamlConfiguration saved(TestServer test) {
        return YamlConfiguration.loadConfiguration(test.dataFile("config.yml"));
    }

    @Test
    void reloadReadsConfigAndMessagesAgain() throws Exception {
        try (TestServer test = TestServer.start("reload")) {
            Player admin = test.joinOp("Admin", "en_US");
            Player steve = test.join("Steve", "en_US");
            // The same title is sent twice with a wait between; the check then waits until the
            // screen shows it with 'Benvenuto' translated and the rest left as is.
            test.console("title Admin &6Benvenuto nel server");
            test.console("wait 10");
            test.console("title Admin &6Benvenuto nel server");
            awaitSees(admin, "title: §6Welcome nel server");

            // Changing the reload message in messages.yml lets the reply prove the messages were
            // read again, not only the config.
            Files.writeString(test.dataFile("messages.yml").toPath(),
                    Files.readString(test.dataFile("messages.yml").toPath()).replace("Configuration and messages reloaded.", "Reloaded!"));
            YamlConfiguration config = saved(test);
            config.set("translation.titles.enabled", false);
            config.save(test.dataFile("config.yml"));
            assertTrue(test.reply("lang reload").endsWith("Reloaded!"));
            // Clearing the screen drops the earlier translated title, so the next check can only
            // match the untranslated one sent with titles disabled.
            admin.screen().clear();
            test.console("title Admin &6Benvenuto nel server");
            assertTrue(sees(admin, "title: §6Benvenuto nel server"));

            test.console("run Admin lang reload");
            awaitSees(admin, "Reloaded!");
            // Steve joined without op, so the same command gets the permission message.
            test.console("run Steve lang reload");
            awaitSees(steve, "You do not have permission to do this.");
        }
    }

    @Test
    void togglesAreSavedAndBadValuesRefused() throws Exception {
        try (TestServer test = TestServer.start("toggles")) {
            test.console("lang admin chat false");
            test.console("lang admin tab false");
            test.console("lang admin holograms false");
            test.console("lang admin guis false");
            test.console("lang admin guis hotbar false");
            test.console("lang admin guis inventory false");
            YamlConfiguration config = saved(test);
            // Each command maps to one key, e.g. 'tab' to translation.tab_scoreboard and 'guis'
            // alone to translation.guis.guis; with a default of true, a missing key also fails.
            for (String path : List.of("translation.chat", "translation.tab_scoreboard", "translation.holograms",
                    "translation.guis.guis", "translation.guis.hotbar", "translation.guis.inventory")) {
                assertFalse(config.getBoolean(path, true), path);
            }
            // A value other than true or false is refused with an Italian message, for a top-level
            // toggle and a nested one alike.
            assertTrue(test.reply("lang admin chat maybe").contains("Valore non valido. Specifica 'true' o 'false'."));
            assertTrue(test.reply("lang admin guis hotbar yes").contains("Valore non valido"));
            test.console("lang admin guis hotbar true");
            assertTrue(saved(test).getBoolean("translation.guis.hotbar"));
        }
    }

    @Test
    void bypassWordsTranslatorAndPlayerLanguage() throws Exception {
        try (TestServer test = TestServer.start("admin")) {
            test.console("lang admin bypasswords add MultiPlanet");
            test.console("lang admin bypasswords add Lobby");
            // Added words keep their order; adding a word already listed and removing one not
            // listed each get their own refusal.
            assertEquals(List.of("MultiPlanet", "Lobby"), saved(test).getStringList("bypass_words"));
            assertTrue(test.reply("lang admin bypasswords add Lobby").contains("is already in the list"));
            test.console("lang admin bypasswords remove Lobby");
            assertEquals(List.of("MultiPlanet"), saved(test).getStringList("bypass_words"));
            assertTrue(test.reply("lang admin bypasswords remove Lobby").contains("is not in the list"));
            // The word 'all' empties the list, leaving an empty list in the file.
            test.console("lang admin bypasswords remove all");
            assertEquals(List.of(), saved(test).getStringList("bypass_words"));

            test.console("lang admin translator mymemory");
            assertEquals("mymemory", saved(test).getString("translator.active-provider"));
            // An unknown provider is refused and the saved provider stays as it was.
            assertTrue(test.reply("lang admin translator deepl").contains("Unknown translator"));
            assertEquals("mymemory", saved(test).getString("translator.active-provider"));

            // Luigi never joined, so his language is stored under his offline UUID, and his
            // history ends with a line saying Admin forced it to ES.
            test.console("lang admin player Luigi language set es");
            assertEquals("es", test.plugin().getDatabaseManager().getLanguage(org.bukkit.Server.offlineUuid("Luigi")));
            assertTrue(test.reply("lang admin player Luigi history").endsWith("§7Admin forced language to ES"));
            assertEquals("§cnessuna cronologia trovata per questo giocatore.", test.reply("lang admin player Nobody history"));
        }
    }

    @Test
    void tabConfigIsRewrittenToPlaceholders() throws Exception {
        try (TestServer test = TestServer.start("tab-translate")) {
            // Without plugins/TAB the command stops with one message; with the folder but no
            // config.yml it stops with another.
            assertTrue(test.reply("lang admin tab translate").contains("The TAB folder (plugins/TAB) was not found."));
            File tab = new File(test.root, "plugins/TAB");
            tab.mkdirs();
            assertTrue(test.reply("lang admin tab translate").contains("The file §econfig.yml §cwas not found"));

            Files.writeString(new File(tab, "config.yml").toPath(), """
                    header-footer:
                      designs:
                        default:
                          header:
                            - "&6&lBenvenuto nel server"
                            - "1|&7Ciao %player_name%"
                            - "&8-----------"
                          footer:
                            - "&#FFAA00Visita il nostro sito"
                    """);
            test.console("lang admin tab translate");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(tab, "config.yml"));
            // Colour codes and a leading '1|' stay in front and only the text is wrapped in
            // %multiplanet_translate_...%. Placeholders such as %player_name% stay outside, a line
            // of dashes is left alone, and a hex code like &#FFAA00 stays as a prefix too.
            assertEquals(List.of("&6&l%multiplanet_translate_Benvenuto nel server%", "1|&7%multiplanet_translate_Ciao% %player_name%", "&8-----------"),
                    config.getStringList("header-footer.designs.default.header"));
            assertEquals(List.of("&#FFAA00%multiplanet_translate_Visita il nostro sito%"), config.getStringList("header-footer.designs.default.footer"));
            // After the rewrite, a second run reports no translatable strings.
            assertTrue(test.reply("lang admin tab translate").contains("No translatable strings found."));
        }
    }

    @Test
    void cacheClearKeepsABackupThatRecoveryRestores() throws Exception {
        try (TestServer test = TestServer.start("cache")) {
            MultiPlanet plugin = test.plugin();
            // Translating through the engine stores the result in the L3 cache under the pair
            // 'it-en'.
            plugin.getTranslationEngine().translate("it", "en", "ciao mondo").get();
            assertEquals("hello world", plugin.getTranslationCacheL3().getTranslation("it-en", "ciao mondo"));
            test.console("lang cache clear");
            assertEquals(null, plugin.getTranslationCacheL3().getTranslation("it-en", "ciao mondo"));
            test.console("lang cache recovery");
            assertEquals("hello world", plugin.getTranslationCacheL3().getTranslation("it-en", "ciao mondo"));
            // After a restart the cache is read from its file, so the recovered entry must have
            // been saved.
            test.restart();
            assertEquals("hello world", test.plugin().getTranslationCacheL3().getTranslation("it-en", "ciao mondo"));

            assertTrue(test.reply("lang cache").contains("Usage: /lang cache <clear|recovery>"));
            assertTrue(test.reply("lang cache purge").contains("Unknown option. Use clear or recovery."));
        }
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        try (TestServer test = TestServer.start("complete")) {
            Player admin = test.joinOp("Admin", "en_US");
            Player steve = test.join("Steve", "en_US");
            // The op sees reload, admin and cache after the languages and stats; a player without
            // op sees only the first four and nothing under admin.
            assertEquals(List.of("it", "en", "es", "stats", "reload", "admin", "cache"), test.server.tabComplete(admin, "lang "));
            assertEquals(List.of("it", "en", "es", "stats"), test.server.tabComplete(steve, "lang "));
            assertEquals(List.of("translate", "true", "false"), test.server.tabComplete(admin, "lang admin tab "));
            // Completions are filtered by what was typed: 'li' leaves only the two LibreTranslate
            // providers.
            assertEquals(List.of("libretranslate", "libretranslate-free"), test.server.tabComplete(admin, "lang admin translator li"));
            assertEquals(List.of(), test.server.tabComplete(steve, "lang admin "));
            assertEquals(List.of("set"), test.server.tabComplete(admin, "lang admin player Steve language "));
        }
    }
}
