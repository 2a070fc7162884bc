/*
 * Checks chat translation in internal mode, where the plugin sends each player the configured
 * layout in their own language, and in external mode, where the original chat format carries the
 * translation. Several tests run a local HTTP translation server to count provider calls or delay
 * answers. They read timeouts and failures from the bulk statistics sent to the proxy. The engine
 * tests cover bypass words, caching, same-language calls, a failing provider and a cache that
 * survives a restart.
 */
package it.pelriza;

import static it.pelriza.TestServer.await;
import static it.pelriza.TestServer.awaitSees;
import static it.pelriza.TestServer.sees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.pelriza.hooks.analytics.AnalyticsClient;
import it.pelriza.translation.TranslationEngine;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Translator;

/** Chat translation in both modes, the choice of provider, and the engine's rules. */
class ChatTranslationTest {

    /** A LibreTranslate-compatible server of the test's own: counts its calls and answers after a delay. */
    static final class SlowTranslator implements AutoCloseable {
        /**
         * Incremented on each request before the delay, so a call counts even if the caller stops
         * waiting.
         */
        final AtomicInteger calls = new AtomicInteger();
        final HttpServer http;

        SlowTranslator(long delayMs) throws Exception {
            // Port 0 lets the system pick a free port, which url() reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each request its own thread, so concurrent requests wait out the
            // delay together rather than in a queue.
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.createContext("/translate", ex -> {
                calls.incrementAndGet();
                java.util.Map<String, String> form = new java.util.HashMap<>();
                for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    // The body is form-encoded; splitting at the first '=' only keeps any '='
                    // inside a value, which is then URL-decoded.
                    String[] kv = pair.split("=", 2);
                    form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {}
                // The reply carries the translatedText field, filled by Translator.translate from
                // the q, source and target fields.
                byte[] body = ("{\"translatedText\":\"" + Translator.translate(form.get("q"), form.get("source"), form.get("target")) + "\"}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            http.start();
        }

        String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/translate"; }

        /**
         * Stops at once, with no wait for open exchanges.
         */
        @Override public void close() { http.stop(0); }
    }

    @Test
    void internalModeSendsEachPlayerTheirLanguageInTheLayout() throws Exception {
        // The extra arguments are key and value pairs laid over the config: here the mode and a
        // layout using %player_name% and %message%.
        try (TestServer test = TestServer.start("chat-internal", "chat.mode", "internal", "chat.layout", "&7%player_name% &8» &f%message%")) {
            Player steve = test.join("Steve", "en_US");
            Player mario = test.join("Mario", "it_IT");
            test.console("chat Mario ciao a tutti, benvenuto nel mondo");
            awaitSees(steve, "chat: §7Mario §8» §fhello to everyone, welcome nel world");
            awaitSees(mario, "chat: §7Mario §8» §fciao a tutti, benvenuto nel mondo");
            assertFalse(sees(steve, "<Mario>")); // the original event was cancelled
        }
    }

    @Test
    void externalModeRendersTheTranslationInTheOriginalFormat() throws Exception {
        try (TestServer test = TestServer.start("chat-external")) {
            Player steve = test.join("Steve", "en_US");
            Player mario = test.join("Mario", "it_IT");
            test.console("chat Steve hello everyone, welcome to the world");
            // In external mode the line keeps the original '<name> message' format, with only the
            // message translated for Mario.
            assertTrue(sees(mario, "chat: <Steve> ciao tutti, benvenuto a il mondo"));
            assertTrue(sees(steve, "chat: <Steve> hello everyone, welcome to the world"));
        }
    }

    @Test
    void aTranslationSlowerThanTwoSecondsLeavesTheOriginal() throws Exception {
        // The server waits 3000 ms, past the two seconds named in the test, so Mario keeps the
        // English line.
        try (SlowTranslator slow = new SlowTranslator(3000);
             TestServer test = TestServer.start("chat-slow", "translator.custom-url", slow.url(), "velocity-mode", true, "analytics.sync-interval", 1)) {
            List<byte[]> toProxy = test.captureProxyMessages();
            Player mario = test.join("Mario", "it_IT");
            test.join("Steve", "en_US");
            test.console("chat Steve hello world");
            assertTrue(sees(mario, "chat: <Steve> hello world"));
            // Position 6 of the last bulk totals counts the timed-out translation; any exception
            // while reading the messages returns false, so the wait keeps polling.
            await("a timeout counted", () -> {
                try {
                    return TestServer.lastBulkTotals(toProxy)[6] == 1;
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    void theActiveProviderAnswersOrTheFirstRegisteredStandsIn() throws Exception {
        try (SlowTranslator counting = new SlowTranslator(0);
             TestServer test = TestServer.start("providers", "translator.active-provider", "google", "translator.custom-url", "", "debug", true)) {
            test.plugin().getConfig().set("translator.custom-url", counting.url());
            test.console("lang admin translator custom");
            Player mario = test.join("Mario", "it_IT");
            test.join("Steve", "en_US");
            test.console("chat Steve hello world");
            assertTrue(sees(mario, "chat: <Steve> ciao mondo"));
            assertTrue(counting.calls.get() > 0);

            // Log records may arrive from other threads, so a copy-on-write list is used.
            List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
            test.plugin().getLogger().addHandler(new Handler() {
                public void publish(LogRecord r) { log.add(r.getMessage()); }
                public void flush() {}
                public void close() {}
            });
            // An unknown provider name makes the engine log its fallback to google; this call is
            // expected to return 'buongiorno' unchanged.
            test.plugin().getConfig().set("translator.active-provider", "deepl");
            assertEquals("buongiorno", test.plugin().getTranslationEngine().translate("it", "en", "buongiorno").get());
            assertTrue(log.stream().anyMatch(l -> l.contains("Provider 'deepl' not found, using fallback: google")));
        }
    }

    @Test
    void engineRules() throws Exception {
        try (SlowTranslator counting = new SlowTranslator(0);
             TestServer test = TestServer.start("engine", "translator.custom-url", counting.url(), "bypass_words", List.of("mondo"),
                     "velocity-mode", true, "analytics.sync-interval", 1)) {
            List<byte[]> toProxy = test.captureProxyMessages();
            awaitSees(test.join("Steve", "en_US"), "Your language was set");
            int before = counting.calls.get();
            TranslationEngine engine = test.plugin().getTranslationEngine();
            // 'mondo' is a bypass word, so it stays while 'ciao' is translated; the repeat comes
            // from the cache, leaving one call in total.
            assertEquals("hello mondo", engine.translate("it", "en", "ciao mondo").get()); // bypass word kept
            assertEquals("hello mondo", engine.translate("it", "en", "ciao mondo").get());
            assertEquals(before + 1, counting.calls.get()); // the second one came from the cache
            assertEquals("yes!", engine.translate("it", "en", "si!").get());
            // Neither 'si!' nor an Italian-to-Italian call reaches the server: the count is still
            // one more than at the start.
            assertEquals("ciao", engine.translate("it", "it", "ciao").get());
            assertEquals(before + 1, counting.calls.get());
            // 'Aa' and 'BB' share a hash code (65*31+97 = 66*31+66 = 2112), so the two texts
            // collide, yet each must get its own translation.
            assertEquals("ciao Aa".hashCode(), "ciao BB".hashCode());
            assertEquals("hello Aa", engine.translate("it", "en", "ciao Aa").get());
            assertEquals("hello BB", engine.translate("it", "en", "ciao BB").get()); // not the other text's translation

            // With the URL pointing at port 1 the provider fails, the text comes back
            // untranslated, and the failure is counted at position 6 of the bulk totals.
            test.plugin().getConfig().set("translator.custom-url", "http://127.0.0.1:1/translate");
            assertEquals("benvenuto", engine.translate("it", "en", "benvenuto").get()); // the provider failed
            await("the failure counted", () -> {
                try {
                    return TestServer.lastBulkTotals(toProxy)[6] == 1;
                } catch (Exception e) {
                    return false;
                }
            });

            // After a restart the provider still fails, so 'hello mondo' can only come from the
            // cache saved earlier.
            test.restart();
            test.plugin().getConfig().set("translator.custom-url", "http://127.0.0.1:1/translate");
            assertEquals("hello mondo", test.plugin().getTranslationEngine().translate("it", "en", "ciao mondo").get());
        }
    }

    @Test
    void translatedChatCountsThePlayersWordsAndMessages() throws Exception {
        try (TestServer test = TestServer.start("player-stats")) {
            Player steve = test.join("Steve", "en_US");
            test.join("Mario", "it_IT");
            test.console("chat Steve hello everyone, welcome to the world");
            AnalyticsClient.PlayerStats stats = test.plugin().getStatsManager().getPlayerStats().get(steve.getUniqueId());
            // The line is translated once for Steve and once for Mario, six words each time: 2
            // messages and 6 × 2 = 12 words.
            assertEquals(2, stats.getMessages()); // one translation for each viewer
            assertEquals(12, stats.getWords());
        }
    }
}
