/*
 * Runs a Velocity proxy plugin that relays language-change notices to backend servers and collects
 * translation analytics that backends send in batches over one plugin channel. The constructor
 * loads the JDBC drivers first. Proxy initialization then reads the config, which sets dbUrl, the
 * credentials and networkId, and registers the channel, the bStats charts and the repeating HTTP
 * sync task. onPluginMessage decodes each stats batch, updates the shared atomic counters and the
 * per-server WPM map, and schedules saveBulkDataToMySQL with a snapshot of the batch. A null dbUrl
 * means no usable database, and the chart supplier and the save both return early on it.
 */
package it.pelriza;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SingleLineChart;
import org.bstats.velocity.Metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

@Plugin(
        id = "multiplanet-velocity",
        name = "MultiPlanet - Velocity",
        version = "1.0.0",
        description = "Sincronizzazione database e analytics globali ExampleDev",
        authors = {"ExampleDev"}
)
public class MultiPlanetVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Metrics.Factory metricsFactory;
    private final Path dataDirectory;

    // One identifier serves both incoming messages (filtered in onPluginMessage) and outgoing
    // broadcasts.
    public static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("velocity:multiplanet");

    // Null until loadConfiguration builds it, and reset to null when the test connection fails;
    // every database path checks it first.
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
    // Taken from config.yml or generated there; written into each server stats row and the HTTP
    // payload.
    private String networkId;

    // Driver caricato a runtime in modo dinamico
    private Driver customMysqlDriver = null;

    // Sum of the latest WPM reported by each server id. Example: server A reports 30 and B reports
    // 12, so the sum is 42; if A then reports 20, it becomes 32.
    private final AtomicInteger networkGlobalWPM = new AtomicInteger(0);
    // Written from the plugin-message handler and summed there; entries are never removed, so a
    // server that stops reporting keeps its last value in the sum.
    private final java.util.Map<String, Integer> serverWPM = new java.util.concurrent.ConcurrentHashMap<>();

    // Analytics locali proxy
    private final AtomicLong proxyWords = new AtomicLong(0);
    // Like proxyWords, grows by every batch's value and is never reset, so the API task always
    // sends running totals since proxy start.
    private final AtomicLong proxyMessages = new AtomicLong(0);
    private final AtomicLong proxyClicks = new AtomicLong(0);

    // Loads the drivers here, before any event, so they exist when onProxyInitialization tests the
    // database.
    @Inject
    public MultiPlanetVelocity(ProxyServer server, Logger logger, Metrics.Factory metricsFactory, @com.velocitypowered.api.plugin.annotation.DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.metricsFactory = metricsFactory;
        this.dataDirectory = dataDirectory;
        
        loadRequiredLibraries();
    }

    // For each jar: downloads it into the libs folder if absent, then loads it in its own
    // URLClassLoader whose parent is this plugin's loader. The MySQL driver is only kept in a
    // field, while the SQLite driver is registered with DriverManager. Any failure is logged and
    // skipped, which can leave customMysqlDriver null.
    private void loadRequiredLibraries() {
        // A relative path, so it resolves against the proxy process's working directory.
        File libsFolder = new File("plugins/.libs");
        if (!libsFolder.exists()) libsFolder.mkdirs();
        
        // Iteration order of a HashMap is unspecified, which is fine because each jar is handled
        // independently.
        java.util.Map<String, String> dependencies = new java.util.HashMap<>();
        dependencies.put("mysql-connector-j-8.3.0.jar", "https://repo1.maven.org/maven2/com/mysql/mysql-connector-j/8.3.0/mysql-connector-j-8.3.0.jar");
        dependencies.put("sqlite-jdbc-3.45.1.0.jar", "https://repo1.maven.org/maven2/org/xerial/sqlite-jdbc/3.45.1.0/sqlite-jdbc-3.45.1.0.jar");
        
        for (java.util.Map.Entry<String, String> dep : dependencies.entrySet()) {
            File file = new File(libsFolder, dep.getKey());
            // Any existing file is taken as complete, which is why a failed download deletes its
            // file.
            if (!file.exists()) {
                logger.info("Downloading dependency: " + dep.getKey() + "...");
                try (java.io.InputStream in = new java.net.URL(dep.getValue()).openStream()) {
                    java.nio.file.Files.copy(in, file.toPath());
                    logger.info("Dependency " + dep.getKey() + " successfully downloaded");
                } catch (Exception e) {
                    file.delete(); // a partial jar would be taken as downloaded at the next start
                    logger.error("Impossible downloading this dependency " + dep.getKey() + ": " + e.getMessage());
                }
            }
            // Also runs after a failed download; loading then fails and only the error log below
            // records it.
            try {
                java.net.URL url = file.toURI().toURL();
                java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[]{url}, getClass().getClassLoader());
                // The driver class to load is chosen by a substring of the jar's file name.
                if (dep.getKey().contains("mysql")) {
                    // Not registered with DriverManager; getConnection calls it directly for MySQL
                    // URLs.
                    customMysqlDriver = (Driver) Class.forName("com.mysql.cj.jdbc.Driver", true, loader).getDeclaredConstructor().newInstance();
                } else if (dep.getKey().contains("sqlite")) {
                    Driver sqliteD = (Driver) Class.forName("org.sqlite.JDBC", true, loader).getDeclaredConstructor().newInstance();
                    try { 
                        // DriverManager only hands out drivers whose class the caller's loader can
                        // see, so the isolated driver is registered through a wrapper class from
                        // this plugin's own loader. A registration failure is silently ignored.
                        java.sql.DriverManager.registerDriver(new DriverWrapper(sqliteD)); 
                    } catch(SQLException ex){}
                }
            } catch (Exception e) {
                logger.error("Errore nell'inizializzazione del driver isolato " + dep.getKey() + ": " + e.getMessage());
            }
        }
    }

    // Uses the isolated MySQL driver when it loaded and dbUrl is a MySQL URL, passing the
    // credentials as properties. Any other case goes through DriverManager. Callers must close the
    // returned connection.
    private Connection getConnection() throws SQLException {
        if (customMysqlDriver != null && dbUrl != null && dbUrl.startsWith("jdbc:mysql")) {
            java.util.Properties props = new java.util.Properties();
            props.setProperty("user", dbUser);
            props.setProperty("password", dbPassword);
            return customMysqlDriver.connect(dbUrl, props);
        }
        return DriverManager.getConnection(dbUrl, dbUser, dbPassword);
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Must come first, since the charts and the sync task read dbUrl and networkId.
        loadConfiguration();
        server.getChannelRegistrar().register(CHANNEL);

        int serviceId = 21000;
        Metrics metrics = metricsFactory.make(this, serviceId);
        
        // bStats calls this supplier at each submission, so it reports the sum current at that
        // moment.
        metrics.addCustomChart(new SingleLineChart("global_network_wpm",
                () -> networkGlobalWPM.get()
        ));

        // Reports only the single most chosen language, with weight 1. Example: rows en, en, it
        // give {"EN": 1}. Returns an empty map when there is no database, the table is empty or
        // the query throws.
        metrics.addCustomChart(new AdvancedPie("most_used_languages", () -> {
            java.util.Map<String, Integer> valueMap = new java.util.HashMap<>();
            if (dbUrl == null) return valueMap;
            
            String sql = "SELECT lang, COUNT(*) as count FROM player_languages GROUP BY lang ORDER BY count DESC LIMIT 1;"; 
                                                               
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String langName = rs.getString("lang").toUpperCase();
                    valueMap.put(langName, 1);
                }
            } catch (SQLException ignored) {}
            return valueMap;
        }));

        startProxyApiSyncTask();
        logger.info("MultiPlanet - Velocity caricato con sistema statistiche centralizzato.");
    }

    // Reads config.yml, or starts from an empty map. Adds a default database section and, when
    // needed, a generated network-id, then saves the file only if the id was generated or the file
    // did not exist. Finally builds the MySQL URL and test-connects. An IOException is logged and
    // leaves the database fields as they were.
    private void loadConfiguration() {
        // ANSI escape sequences that color the console log lines.
        String RESET = "\u001B[0m";
        String GREEN = "\u001B[32m";
        String CYAN = "\u001B[36m";
        String RED = "\u001B[31m";
        try {
            if (!java.nio.file.Files.exists(dataDirectory)) {
                java.nio.file.Files.createDirectories(dataDirectory);
            }
            Path configFile = dataDirectory.resolve("config.yml");
            java.util.Map<String, Object> config = new java.util.HashMap<>();
            
            if (java.nio.file.Files.exists(configFile)) {
                org.yaml.snakeyaml.Yaml yaml = new org.yaml.snakeyaml.Yaml();
                try (java.io.InputStream in = java.nio.file.Files.newInputStream(configFile)) {
                    // An empty YAML file loads as null, so the empty map is kept in that case.
                    java.util.Map<String, Object> loaded = yaml.loadAs(in, java.util.Map.class);
                    if (loaded != null) config = loaded;
                }
            }
            
            // These defaults are written to disk only when the save condition below also holds.
            if (!config.containsKey("database")) {
                java.util.Map<String, Object> db = new java.util.HashMap<>();
                db.put("host", "localhost");
                db.put("port", 3306);
                db.put("database", "multiplanet");
                db.put("username", "user");
                db.put("password", "");
                db.put("useSSL", false);
                config.put("database", db);
            }

            // Network ID
            boolean modified = false;
            // Only a non-blank value is accepted, and it is trimmed before use.
            if (config.containsKey("network-id") && config.get("network-id") != null && !config.get("network-id").toString().trim().isEmpty()) {
                networkId = config.get("network-id").toString().trim();
            } else {
                // nextInt(900000) gives 0..899999, so the suffix always has six digits: 0 gives
                // stats-net-100000 and 899999 gives stats-net-999999.
                String generatedId = "stats-net-" + (100000 + new java.security.SecureRandom().nextInt(900000));
                config.put("network-id", generatedId);
                networkId = generatedId;
                modified = true;
                logger.info(CYAN + "[StatsNetwork] Generato nuovo Network ID univoco: " + generatedId + RESET);
            }

            // Dumps the whole map in block style, so the saved file is rebuilt from the parsed
            // values alone.
            if (modified || !java.nio.file.Files.exists(configFile)) {
                org.yaml.snakeyaml.DumperOptions options = new org.yaml.snakeyaml.DumperOptions();
                options.setDefaultFlowStyle(org.yaml.snakeyaml.DumperOptions.FlowStyle.BLOCK);
                org.yaml.snakeyaml.Yaml yaml = new org.yaml.snakeyaml.Yaml(options);
                try (java.io.BufferedWriter writer = java.nio.file.Files.newBufferedWriter(configFile)) {
                    yaml.dump(config, writer);
                }
            }

            // The database entry must be a mapping; the casts below also expect host, database,
            // username and password as strings and useSSL as a boolean.
            java.util.Map<String, Object> dbConfig = (java.util.Map<String, Object>) config.get("database");
            // These fallbacks apply only to keys missing from a section that exists, and some
            // differ from the defaults written above.
            String host = (String) dbConfig.getOrDefault("host", "127.0.0.1");
            // Read through Number so that any numeric YAML value is accepted.
            int port = ((Number) dbConfig.getOrDefault("port", 3306)).intValue();
            String dbName = (String) dbConfig.getOrDefault("database", "multiplanet");
            dbUser = (String) dbConfig.getOrDefault("username", "root");
            dbPassword = (String) dbConfig.getOrDefault("password", "");
            boolean useSSL = (Boolean) dbConfig.getOrDefault("useSSL", false);

            dbUrl = String.format("jdbc:mysql://%s:%d/%s?useSSL=%b&autoReconnect=true&connectTimeout=5000&socketTimeout=5000&serverTimezone=UTC",
                    host, port, dbName, useSSL);
            logger.info(CYAN + "Connecting to MySQL Database (" + host + ":" + port + ")..." + RESET);
            // The connection is opened only as a test and closed at once; on failure dbUrl becomes
            // null, which turns off every database feature.
            try (Connection conn = getConnection()) {
                logger.info(GREEN + "Database connection established successfully! Connected to: " + dbName + RESET);
            } catch (SQLException e) {
                logger.error(RED + "Could not connect to MySQL database! Error: " + e.getMessage() + RESET);
                dbUrl = null;
            }
        } catch (IOException e) {
            logger.error(RED + "Errore IO nel config: " + e.getMessage() + RESET);
        }
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Only this channel is handled; other channels pass through untouched.
        if (!event.getIdentifier().equals(CHANNEL)) return;
        // Messages coming from a player's client are consumed without being read.
        if (!(event.getSource() instanceof ServerConnection)) {
            event.setResult(PluginMessageEvent.ForwardResult.handled());
            return;
        }
        event.setResult(PluginMessageEvent.ForwardResult.handled()); // internal: not relayed to the player's client
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            // The leading string picks the message type; unknown types are consumed and ignored.
            String header = in.readUTF();

            if ("PLAYER_CHANGED_LANG".equals(header)) {
                // The player name is relayed as is, under a different sub-channel name, to every
                // backend.
                String playerName = in.readUTF();
                // re-broadcast to all backend servers
                broadcastPluginMessage("RELOAD_PLAYER", playerName);
            } 
            // Flush di dati analitici in Batch in Velocity
            else if ("BULK_SERVER_STATS".equals(header)) {
                // Fields must be read in exactly the order the sender wrote them; one extra or
                // missing field shifts every later read, usually ending in an EOFException that
                // the catch below logs.
                String sId = in.readUTF();
                long sWords = in.readLong();
                long sMessages = in.readLong();
                int sWpm = in.readInt();
                int sMpm = in.readInt();
                long sGuiClicks = in.readLong();
                long sDrops = in.readLong();
                long sBypassWords = in.readLong();
                long sOpens = in.readLong();
                long sApiFailures = in.readLong();
                long sRequests = in.readLong();
                in.readLong(); // characters (AnalyticsClient), not stored

                // Replaces this server's entry before re-summing, so repeated reports from one
                // server are not double-counted.
                serverWPM.put(sId, sWpm);
                networkGlobalWPM.set(serverWPM.values().stream().mapToInt(Integer::intValue).sum());
                // Adds each batch's values, so the proxy totals treat every batch as an increment.
                proxyWords.addAndGet(sWords);
                proxyMessages.addAndGet(sMessages);
                proxyClicks.addAndGet(sGuiClicks);

                // The player records follow as a count and then that many records; a zero or
                // negative count reads none.
                int pStatsCount = in.readInt();
                java.util.Map<String, PlayerStats> playerStatsMap = new java.util.HashMap<>();
                for (int i = 0; i < pStatsCount; i++) {
                    String uid = in.readUTF();
                    String pname = in.readUTF();
                    long pmsgs = in.readLong();
                    long pwords = in.readLong();
                    long pclicks = in.readLong();
                    long pswitches = in.readLong();
                    in.readLong(); // characters (AnalyticsClient), not stored
                    // If one batch repeats a uuid, the later record replaces the earlier one.
                    playerStatsMap.put(uid, new PlayerStats(pname, pmsgs, pwords, pclicks, pswitches));
                }

                // Sincronizza al DB in asincrono di velocity
                server.getScheduler().buildTask(this, () -> 
                    saveBulkDataToMySQL(sId, sWords, sMessages, sWpm, sMpm, sGuiClicks, sDrops, sBypassWords, sOpens, sApiFailures, sRequests, playerStatsMap)
                ).schedule();
            }
        } catch (IOException e) {
            logger.error("Errore di desincronizzazione o lettura nel PluginMessage di Velocity: " + e.getMessage());
        }
    }

    // Flush SQL da Proxy
    private void saveBulkDataToMySQL(String sId, long sWords, long sMessages, int sWpm, int sMpm, long sGuiClicks,
                                    long drops, long bypassWords, long opens, long apiFailures, long requests, java.util.Map<String, PlayerStats> pStats) {
        // Uses one connection. It deletes expired web tokens, then upserts the server row, then
        // batch-upserts the player rows. Under JDBC's default auto-commit each statement commits
        // on its own, so a failure part way keeps the steps already done, and the error is only
        // logged.
        if (dbUrl == null) return;
        try (Connection conn = getConnection()) {
            
            // Pulizia dei token web scaduti
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM multiplanet_web_tokens WHERE expires_at < NOW()")) {
                ps.executeUpdate();
            }

            // Update statistiche del server
            String serverSql = "INSERT INTO multiplanet_server_stats (server_id, network_id, words_translated_total, messages_translated_total, " +
                               "words_per_minute, messages_per_minute, gui_clicks) VALUES (?, ?, ?, ?, ?, ?, ?) " +
                               "ON DUPLICATE KEY UPDATE network_id = ?, words_translated_total = ?, messages_translated_total = ?, " +
                               "words_per_minute = ?, messages_per_minute = ?, gui_clicks = ?";
            // Parameters 8 to 13 repeat 2 to 7 for the UPDATE clause, so the server row is
            // overwritten with this batch's values.
            try (PreparedStatement ps = conn.prepareStatement(serverSql)) {
                ps.setString(1, sId);
                ps.setString(2, networkId);
                ps.setLong(3, sWords); ps.setLong(4, sMessages);
                ps.setInt(5, sWpm); ps.setInt(6, sMpm); ps.setLong(7, sGuiClicks);
                ps.setString(8, networkId);
                ps.setLong(9, sWords); ps.setLong(10, sMessages);
                ps.setInt(11, sWpm); ps.setInt(12, sMpm); ps.setLong(13, sGuiClicks);
                ps.executeUpdate();
            }

            String playerSql = "INSERT INTO multiplanet_player_stats (uuid, server_id, player_name, messages_translated, words_translated, gui_clicks, language_switches) " +
                               "VALUES (?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE player_name = ?, " +
                               "messages_translated = messages_translated + ?, words_translated = words_translated + ?, " +
                               "gui_clicks = gui_clicks + ?, language_switches = language_switches + ?";
            // Player counters are added, not replaced. Example: a stored messages_translated of 10
            // plus a batch value of 3 gives 13, and player_name takes the latest name.
            try (PreparedStatement ps = conn.prepareStatement(playerSql)) {
                for (java.util.Map.Entry<String, PlayerStats> e : pStats.entrySet()) {
                    PlayerStats s = e.getValue();
                    // Players with all four counters at zero are skipped, since adding them would
                    // change only the name.
                    if (s.messagesTranslated == 0 && s.wordsTranslated == 0 && s.guiClicks == 0 && s.languageSwitches == 0) continue;
                    
                    ps.setString(1, e.getKey()); ps.setString(2, sId); ps.setString(3, s.playerName);
                    ps.setLong(4, s.messagesTranslated); ps.setLong(5, s.wordsTranslated);
                    ps.setLong(6, s.guiClicks); ps.setLong(7, s.languageSwitches);
                    ps.setString(8, s.playerName);
                    ps.setLong(9, s.messagesTranslated); ps.setLong(10, s.wordsTranslated);
                    ps.setLong(11, s.guiClicks); ps.setLong(12, s.languageSwitches);
                    ps.addBatch();
                }
                // Sends every queued upsert in one round; with no players queued it does nothing.
                ps.executeBatch();
            }
        } catch (SQLException e) {
            logger.error("Errore nel Flush SQL Velocity: " + e.getMessage());
        }
    }

    // Holds one player's counters from a single batch until the scheduled save writes them.
    private static final class PlayerStats {
        String playerName;
        long messagesTranslated, wordsTranslated, guiClicks, languageSwitches;
        PlayerStats(String playerName, long m, long w, long g, long l) {
            this.playerName = playerName; this.messagesTranslated = m; this.wordsTranslated = w; 
            this.guiClicks = g; this.languageSwitches = l;
        }
    }

    // Every 60 seconds, posts the proxy-wide totals as JSON to the stats endpoint; any error is
    // logged and the next run tries again.
    private void startProxyApiSyncTask() {
        server.getScheduler().buildTask(this, () -> {
            String endpoint = "https://api.stats-collector.example/api/submit";
            // Example: stats-net-123456 gives proxy_123456; an id without that prefix is used
            // whole after proxy_.
            String proxyId = "proxy_" + networkId.replace("stats-net-", "");

            try {
                // The JSON is built by hand; mpm is always sent as 0, and the other numbers are
                // read from the atomics at send time.
                StringBuilder jsonBuilder = new StringBuilder();
                jsonBuilder.append("{");
                jsonBuilder.append("\"server_id\":\"").append(proxyId).append("\",");
                jsonBuilder.append("\"network_id\":\"").append(networkId).append("\",");
                jsonBuilder.append("\"words\":").append(proxyWords.get()).append(",");
                jsonBuilder.append("\"messages\":").append(proxyMessages.get()).append(",");
                jsonBuilder.append("\"wpm\":").append(networkGlobalWPM.get()).append(",");
                jsonBuilder.append("\"mpm\":0,");
                jsonBuilder.append("\"gui_clicks\":").append(proxyClicks.get());
                jsonBuilder.append("}");

                java.net.URL url = new java.net.URL(endpoint);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);

                try (java.io.OutputStream os = conn.getOutputStream()) {
                    os.write(jsonBuilder.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }

                // Only 200 and 201 count as success; other codes are logged as a warning and the
                // data is not resent.
                int code = conn.getResponseCode();
                if (code != 200 && code != 201) {
                    logger.warn("[StatsNetwork] Impossibile inoltrare i dati del Proxy all'API. HTTP: " + code);
                }
                conn.disconnect();
            } catch (Exception e) {
                logger.error("[StatsNetwork] Errore di connessione API durante il flush del Proxy: " + e.getMessage());
            }
        }).repeat(60L, java.util.concurrent.TimeUnit.SECONDS).schedule();
    }

    // Forwards every Driver call to the isolated driver so that DriverManager sees a class from
    // this plugin's loader.
    private static final class DriverWrapper implements java.sql.Driver {
        private final java.sql.Driver delegate;
        public DriverWrapper(java.sql.Driver delegate) { this.delegate = delegate; }
        @Override public final java.sql.Connection connect(String url, java.util.Properties info) throws java.sql.SQLException { return delegate.connect(url, info); }
        @Override public final boolean acceptsURL(String url) throws java.sql.SQLException { return delegate.acceptsURL(url); }
        @Override public final java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws java.sql.SQLException { return delegate.getPropertyInfo(url, info); }
        @Override public final int getMajorVersion() { return delegate.getMajorVersion(); }
        @Override public final int getMinorVersion() { return delegate.getMinorVersion(); }
        @Override public final boolean jdbcCompliant() { return delegate.jdbcCompliant(); }
        @Override public final java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { return delegate.getParentLogger(); }
    }

    // Writes the sub-channel and then the message as UTF strings and sends the same bytes to every
    // registered backend server; a write error is silently ignored.
    public void broadcastPluginMessage(String subChannel, String message) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(bos)) {
            out.writeUTF(subChannel); out.writeUTF(message);
            byte[] bytes = bos.toByteArray();
            server.getAllServers().forEach(s -> s.sendPluginMessage(CHANNEL, bytes));
        } catch (IOException e) {}
    }
}
