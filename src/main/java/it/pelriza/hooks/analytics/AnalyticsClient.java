/*
 * Collects translation, click and language-switch activity in thread-safe counters and reports it
 * on a timer. The record methods feed lifetime totals, per-interval windows and a per-player map,
 * and each does nothing when local stats are disabled in config. The timer started by the
 * constructor turns the windows into per-minute rates. It then either writes a binary plugin
 * message for the Velocity proxy or posts a JSON report over HTTP. Per-player values are cleared
 * as they are written to a proxy message, but over HTTP they are only reduced once a successful
 * response arrives; entries left at zero are then dropped.
 */
package it.pelriza.hooks.analytics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.pelriza.MultiPlanet;
import it.pelriza.database.LanguageManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One instance owns the HTTP client and the repeating task it schedules on construction; all
 * counters are atomics or concurrent maps, so record calls and the async reporter can interleave.
 */
public class AnalyticsClient {

    private final MultiPlanet plugin;
    private final LanguageManager database;
    /**
     * Read once at construction with fallback "unknown-server"; it labels both the proxy message
     * and the JSON report, so a later config change does not reach this instance.
     */
    private final String serverId;
    /**
     * Built with 5-second connect, read and write timeouts and shared by every report request.
     */
    private final OkHttpClient httpClient;
    private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");

    // Counters
    private final AtomicLong wordCount = new AtomicLong(0);
    /**
     * Like wordCount, these totals are only ever added to in this class, so every report carries
     * cumulative values rather than deltas.
     */
    private final AtomicLong messageCount = new AtomicLong(0);
    private final AtomicLong clickCount = new AtomicLong(0);
    private final AtomicLong switchCount = new AtomicLong(0);
    private final AtomicLong apiFailureCount = new AtomicLong(0);
    private final AtomicLong requestCount = new AtomicLong(0);
    private final AtomicLong characterCount = new AtomicLong(0);
    private final AtomicLong dropCount = new AtomicLong(0);
    private final AtomicLong bypassWordCount = new AtomicLong(0);
    private final AtomicLong openCount = new AtomicLong(0);
    private final AtomicLong translatedStringCount = new AtomicLong(0);
    private final AtomicLong errorCount = new AtomicLong(0);
    private final AtomicLong cacheHitCount = new AtomicLong(0);
    private final AtomicLong cacheMissCount = new AtomicLong(0);
    private final AtomicLong pingCount = new AtomicLong(0);
    private final AtomicLong sessionCount = new AtomicLong(0);
    private final AtomicLong joinCount = new AtomicLong(0);
    private final AtomicLong leaveCount = new AtomicLong(0);
    private final AtomicLong timeoutCount = new AtomicLong(0);
    private final AtomicLong chatCount = new AtomicLong(0);
    private final AtomicLong whisperCount = new AtomicLong(0);

    // Rolling counters for the current sync interval
    private final AtomicInteger wordWindow = new AtomicInteger(0);
    /**
     * Both windows are drained with getAndSet(0) at each tick, so they hold only activity since
     * the previous tick.
     */
    private final AtomicInteger messageWindow = new AtomicInteger(0);

    // Last calculated rates for reporting
    private int wordsPerMinute = 0;
    /**
     * Written by the timer task before each report; between ticks both rates keep the last
     * interval's values.
     */
    private int messagesPerMinute = 0;

    /**
     * Keys are lower-cased language codes, with it, en and es pre-seeded at zero; a value grows by
     * one per recorded translation, not by its word count.
     */
    private final Map<String, AtomicLong> wordsByLanguage = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; an entry appears on first activity or on touchPlayer and is pruned
     * once messages, words, clicks and switches are all zero after a report.
     */
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();

    /**
     * Returns the live map, so callers see entries being added, reset and removed by the timer
     * thread.
     */
    public Map<UUID, PlayerStats> getPlayerStats() {
        return playerStats;
    }

    public AnalyticsClient(MultiPlanet plugin, LanguageManager database) {
        this.plugin = plugin;
        this.database = database;
        this.serverId = plugin.getConfig().getString("analytics.server-id", "unknown-server");

        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        // Initialize language counters
        wordsByLanguage.put("it", new AtomicLong(0));
        wordsByLanguage.put("en", new AtomicLong(0));
        wordsByLanguage.put("es", new AtomicLong(0));

        // Periodic Sync Task
        int intervalSeconds = plugin.getConfig().getInt("analytics.sync-interval", 60);
        // Delay and period are in server ticks at 20 per second, so the default of 60 seconds
        // gives 1200 ticks; the task runs off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Calculate WPM/MPM for this interval
            int wordsInWindow = wordWindow.getAndSet(0);
            int msgsInWindow = messageWindow.getAndSet(0);
            
            // Rates are scaled to one minute: with a 30-second interval and 45 words drained,
            // minutes is 0.5 and wordsPerMinute becomes 90. With the default 60 the rate equals
            // the raw count, and the cast truncates.
            double minutes = intervalSeconds / 60.0;
            this.wordsPerMinute = (int) (wordsInWindow / minutes);
            this.messagesPerMinute = (int) (msgsInWindow / minutes);

            // velocity-mode is read on every tick, so toggling it changes the route at the next
            // tick; in that mode the timer never calls sendStats.
            if (plugin.getConfig().getBoolean("velocity-mode", false)) {
                // Send stats via plugin messaging to be relayed to Velocity
                flushStatsToVelocity(msgsInWindow, wordsInWindow);
            } else {
                // Direct sync to the API
                sendStats(false);
            }
        }, 20L * intervalSeconds, 20L * intervalSeconds);
    }

    /** Sends the BULK_SERVER_STATS message to the proxy through any online player. */
    private void flushStatsToVelocity(int requests, int words) {
        // Plugin messages travel over a player's connection, so with nobody online nothing is sent
        // and per-player counters keep growing until a later tick finds a player.
        Player anyOnline = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (anyOnline != null) {
             try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(baos)) {
                // The write order is the message layout: a tag, the server id, totals as longs,
                // the two rates as ints, more totals, then a count followed by one record per
                // player; adding or reordering writes changes the format.
                out.writeUTF("BULK_SERVER_STATS");
                out.writeUTF(serverId);
                out.writeLong(wordCount.get());
                out.writeLong(messageCount.get());
                out.writeInt(wordsPerMinute);
                out.writeInt(messagesPerMinute);
                out.writeLong(clickCount.get());
                out.writeLong(dropCount.get());
                out.writeLong(bypassWordCount.get());
                out.writeLong(openCount.get());
                out.writeLong(apiFailureCount.get());
                out.writeLong(requestCount.get());
                out.writeLong(characterCount.get());
                // Per-player deltas
                out.writeInt(playerStats.size());
                for (Map.Entry<UUID, PlayerStats> entry : playerStats.entrySet()) {
                    out.writeUTF(entry.getKey().toString());
                    out.writeUTF(entry.getValue().name);
                    // getAndSet(0) sends each per-player value as a delta since the last message
                    // and clears it in the same step, so an increment is counted in exactly one
                    // message.
                    out.writeLong(entry.getValue().messages.getAndSet(0));
                    out.writeLong(entry.getValue().words.getAndSet(0));
                    out.writeLong(entry.getValue().clicks.getAndSet(0));
                    out.writeLong(entry.getValue().switches.getAndSet(0));
                    out.writeLong(entry.getValue().characters.getAndSet(0));
                }
                // The bytes go out on channel velocity:multiplanet through whichever player
                // findFirst returned.
                anyOnline.sendPluginMessage(plugin, "velocity:multiplanet", baos.toByteArray());
                // Entries still at zero after the write, meaning no new activity arrived while it
                // ran, are dropped; characters is not part of this test.
                playerStats.entrySet().removeIf(entry ->
                    entry.getValue().messages.get() == 0 &&
                    entry.getValue().words.get() == 0 &&
                    entry.getValue().clicks.get() == 0 &&
                    entry.getValue().switches.get() == 0);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Words come from splitting on whitespace runs: "hi  there all" gives 3, an empty message
     * still counts as 1, and a leading space adds an empty first token. characters is taken as
     * passed in, not measured from message.
     */
    public void recordPlayerTranslation(UUID uuid, String name, String message, String language, boolean isChat, int characters) {
        if (!isLocalStatsEnabled()) return;
        int wordsInMessage = message.split("\\s+").length;
        wordCount.addAndGet(wordsInMessage);
        messageCount.incrementAndGet();
        characterCount.addAndGet(characters);
        wordWindow.addAndGet(wordsInMessage);
        messageWindow.incrementAndGet();
        
        requestCount.incrementAndGet();
        if (isChat) chatCount.incrementAndGet(); else whisperCount.incrementAndGet();
        
        // A null language throws here; lower-casing makes "EN" and "en" share one counter.
        String lang = language.toLowerCase();
        wordsByLanguage.computeIfAbsent(lang, k -> new AtomicLong(0)).incrementAndGet();
        // The name is stored only when the entry is created, so later calls with a different name
        // for the same UUID keep the first one.
        PlayerStats stats = playerStats.computeIfAbsent(uuid, k -> new PlayerStats(name));
        stats.words.addAndGet(wordsInMessage);
        stats.messages.incrementAndGet();
        stats.characters.addAndGet(characters);
    }

    public void recordClick(UUID uuid, String name) {
        if (!isLocalStatsEnabled()) return;
        clickCount.incrementAndGet();
        PlayerStats stats = playerStats.computeIfAbsent(uuid, k -> new PlayerStats(name));
        stats.clicks.incrementAndGet();
    }

    public void recordSwitch(UUID uuid, String name) {
        if (!isLocalStatsEnabled()) return;
        switchCount.incrementAndGet();
        PlayerStats stats = playerStats.computeIfAbsent(uuid, k -> new PlayerStats(name));
        stats.switches.incrementAndGet();
    }

    public void recordBypassWord() { if (isLocalStatsEnabled()) bypassWordCount.incrementAndGet(); }
    public void recordTranslatedString() { if (isLocalStatsEnabled()) translatedStringCount.incrementAndGet(); }

    public void recordCacheLookup(boolean hit) {
        if (!isLocalStatsEnabled()) return;
        if (hit) {
            cacheHitCount.incrementAndGet();
        } else {
            cacheMissCount.incrementAndGet();
        }
    }
    /**
     * Every failure counts once in apiFailureCount, and a timeout counts in timeoutCount as well.
     */
    public void recordApiFailure(boolean timeout) {
        if (!isLocalStatsEnabled()) return;
        apiFailureCount.incrementAndGet();
        if (timeout) timeoutCount.incrementAndGet();
    }

    /**
     * Adding zero changes no counter; the lasting effect is that the player gets an entry in
     * playerStats, so they show up with zero values until the next pruning.
     */
    public void touchPlayer(UUID uuid, String name) {
        if (!isLocalStatsEnabled()) return;
        wordCount.addAndGet(0);
        messageCount.addAndGet(0);
        requestCount.addAndGet(0);
        wordWindow.addAndGet(0);
        messageWindow.addAndGet(0);
        PlayerStats stats = playerStats.computeIfAbsent(uuid, k -> new PlayerStats(name));
        stats.words.addAndGet(0);
        stats.messages.addAndGet(0);
    }

    /**
     * force bypasses the idle check and also the later reset: with force, sent stays empty, so a
     * successful response subtracts nothing.
     */
    public void sendStats(boolean force) {
        String apiUrl = "https://api.stats-collector.example/api/submit";
        // network_id carries analytics.network-id only in velocity-mode; otherwise it is an empty
        // string.
        String networkId = plugin.getConfig().getBoolean("velocity-mode", false) ? plugin.getConfig().getString("analytics.network-id", "") : "";
        long words = wordCount.get();
        long messages = messageCount.get();
        long clicks = clickCount.get();
        long switches = switchCount.get();

        // Because the global totals only grow, once any word, message or click has been recorded
        // this check passes on every call; it only suppresses reports from an idle server with an
        // empty player map.
        if (!force && words == 0 && messages == 0 && clicks == 0 && playerStats.isEmpty()) {
            return;
        }

        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("server_id", serverId);
            payload.addProperty("network_id", networkId);
            payload.addProperty("words", words);
            payload.addProperty("messages", messages);
            payload.addProperty("wpm", wordsPerMinute);
            payload.addProperty("mpm", messagesPerMinute);
            payload.addProperty("gui_clicks", clicks);
            // DETTAGLI PER GIOCATORE (BUNDLING)
            com.google.gson.JsonArray playerArray = new com.google.gson.JsonArray();
            // Each player's values are snapshotted here and, on success, subtracted instead of
            // zeroed, so activity recorded while the request is in flight survives: 5 messages
            // sent, 2 more arrive, success leaves 2.
            Map<PlayerStats, long[]> sent = new java.util.HashMap<>(); // reset only once the API has them
            for (Map.Entry<UUID, PlayerStats> entry : playerStats.entrySet()) {
                PlayerStats s = entry.getValue();
                long m = s.messages.get();
                long w = s.words.get();
                long c = s.clicks.get();
                long sw = s.switches.get();
                if (!force) sent.put(s, new long[] {m, w, c, sw});
                JsonObject pObj = new JsonObject();
                pObj.addProperty("uuid", entry.getKey().toString());
                pObj.addProperty("username", s.name != null ? s.name : "Unknown");
                pObj.addProperty("messages", m);
                pObj.addProperty("words", w);
                pObj.addProperty("clicks", c);
                pObj.addProperty("switches", sw);
                playerArray.add(pObj);
            }
            payload.add("players", playerArray);
            RequestBody body = RequestBody.create(new Gson().toJson(payload), jsonType);
            Request request = new Request.Builder().url(apiUrl).post(body).header("Accept", "application/json").build();
            // enqueue returns at once and the callback runs on an OkHttp thread; onFailure only
            // logs, leaving the counters intact for the next report.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) { plugin.getLogger().severe("[NovaAnalytics] API Error (MP-108):" + e.getMessage()); }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    // Closing the body in try-with-resources releases the connection whichever
                    // branch runs.
                    try (ResponseBody body = response.body()) {
                        // Only a 2xx reply subtracts the snapshot and prunes emptied entries; any
                        // other status logs the code and keeps the counts.
                        if (response.isSuccessful()) {
                            sent.forEach((s, v) -> { s.messages.addAndGet(-v[0]); s.words.addAndGet(-v[1]); s.clicks.addAndGet(-v[2]); s.switches.addAndGet(-v[3]); });
                            playerStats.entrySet().removeIf(entry ->
                                entry.getValue().messages.get() == 0 &&
                                entry.getValue().words.get() == 0 &&
                                entry.getValue().clicks.get() == 0 &&
                                entry.getValue().switches.get() == 0);
                        } else plugin.getLogger().warning("[NovaAnalytics] API Error (MP-108): " + response.code());
                    }
                }
            });
        } catch (Exception e) {
            // An error while building the request means nothing is sent and no counter is touched.
            plugin.getLogger().severe("[NovaAnalytics] API Error (MP-108.1): " + e.getMessage());
        }
    }

    /**
     * Reads the current config on each call, defaulting to true, so every record method checks it
     * afresh.
     */
    private boolean isLocalStatsEnabled() {
        return plugin.getConfig().getBoolean("analytics.enable-local-stats", true);
    }

    /**
     * Per-player counters, all atomic so record calls and the reporter can update them
     * concurrently; characters is sent only in the proxy message, and only words and messages have
     * getters.
     */
    public static class PlayerStats {
        private final String name;
        private final AtomicLong words = new AtomicLong(0);
        private final AtomicLong messages = new AtomicLong(0);
        private final AtomicLong clicks = new AtomicLong(0);
        private final AtomicLong switches = new AtomicLong(0);
        private final AtomicLong characters = new AtomicLong(0);
        public PlayerStats(String name) { this.name = name; }
        public long getWords() { return words.get(); }
        public long getMessages() { return messages.get(); }
    }
}
