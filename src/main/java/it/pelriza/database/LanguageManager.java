/*
 * Keeps each player's chosen language in a SQL table and caches it in memory by UUID, using MySQL
 * when configured and a local SQLite file otherwise or when MySQL cannot be reached. The
 * constructor connects and then creates the tables. Every query method first calls
 * ensureConnection, which reopens a closed connection and, while on the SQLite fallback, tries
 * MySQL again on each call. Reads check the cache before the player_languages table, and
 * setLanguage updates the cache before its upsert. forceLanguage resolves a name to a UUID, sets
 * the language and appends a history row, which getLanguageHistory reads back newest first.
 */
package it.pelriza.database;

import it.pelriza.MultiPlanet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class LanguageManager {

    /**
     * Shared by every method and replaced by connectDatabase or ensureConnection; it stays null if
     * neither MySQL nor SQLite could be opened.
     */
    private Connection connection;
    private final MultiPlanet plugin;
    /**
     * A concurrent map because loadLanguageAsync writes to it from a scheduler thread while the
     * other methods read it. Entries are only removed by close.
     */
    private final Map<UUID, String> languageCache = new ConcurrentHashMap<>();
    /**
     * Lowercase codes; callers' input is lowercased only for this check.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("it", "en", "es");
    /**
     * Either "mysql" or "sqlite"; it picks the primary-key syntax in createTables and the upsert
     * statement in setLanguage.
     */
    private String databaseType;

    /**
     * Set only when a configured MySQL connection failed and SQLite opened instead; while true,
     * ensureConnection retries MySQL on every call.
     */
    private boolean usingFallback = false;

    /**
     * Tables need a live connection, so connecting must come first; createTables does nothing if
     * both connections failed.
     */
    public LanguageManager(MultiPlanet plugin) {
        this.plugin = plugin;
        connectDatabase();
        createTables();
    }

    private void connectDatabase() {
        // Any value other than "mysql", in any letter case, selects SQLite.
        String type = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();
        try {
            if (type.equals("mysql")) {
                ConfigurationSection mysql = plugin.getConfig().getConfigurationSection("database.mysql");
                // This path does not set usingFallback, so ensureConnection never retries MySQL
                // afterwards.
                if (mysql == null) {
                    plugin.getLogger().severe("Sezione MySQL mancante nel config! Fallback su SQLite.");
                    connectSqlite();
                    return;
                }
                String host = mysql.getString("host");
                int port = mysql.getInt("port");
                String db = mysql.getString("database");
                String user = mysql.getString("username");
                String pass = mysql.getString("password");
                boolean useSSL = mysql.getBoolean("useSSL");

                try {
                    // A missing driver is only logged; the getConnection call below then fails and
                    // is handled by the outer catch.
                    Class.forName("com.mysql.cj.jdbc.Driver");
                } catch (ClassNotFoundException e) {
                    plugin.getLogger().severe("Driver MySQL JDBC non trovato!");
                }

                String url = String.format("jdbc:mysql://%s:%d/%s?useSSL=%b&autoReconnect=true&connectTimeout=4000&socketTimeout=4000&serverTimezone=UTC", host, port, db, useSSL);
                connection = DriverManager.getConnection(url, user, pass);
                databaseType = "mysql";
                usingFallback = false;
            } else {
                connectSqlite();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Impossibile connettersi al database MySQL remoto: " + e.getMessage());
            // When SQLite itself was the configured type, its failure is only logged and
            // connection stays null.
            if (type.equals("mysql")) {
                plugin.getLogger().warning("ATTIVAZIONE FALLBACK: Reindirizzamento dei dati su database SQLite locale.");
                try {
                    connectSqlite();
                    usingFallback = true;
                } catch (SQLException ex) {
                    plugin.getLogger().severe("ERRORE CRITICO: Impossibile creare nemmeno il DB SQLite locale: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The data folder is created first because the SQLite driver needs the directory of
     * languages.db to exist. databaseType is set before connecting.
     */
    private void connectSqlite() throws SQLException {
        databaseType = "sqlite";
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        connection = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder() + "/languages.db");
        plugin.getLogger().info("Using local SQLite database.");
    }

    /**
     * Every statement uses IF NOT EXISTS, so the call after a reconnect to MySQL leaves existing
     * tables and rows untouched.
     */
    private void createTables() {
        if (connection == null) return;

        List<String> queries = new ArrayList<>();
        // MySQL and SQLite spell auto-increment keys differently, so the history table's id column
        // depends on the current backend.
        String pKeyAuto = databaseType.equals("mysql") ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";

        queries.add("CREATE TABLE IF NOT EXISTS player_languages (uuid VARCHAR(36) PRIMARY KEY, lang VARCHAR(10))");
        queries.add("CREATE TABLE IF NOT EXISTS player_language_history (id " + pKeyAuto + ", uuid VARCHAR(36), player_name VARCHAR(16), action_details VARCHAR(255), timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

        // The stats, analytics and web-token tables are created only on MySQL.
        if (databaseType.equals("mysql")) {

            queries.add("CREATE TABLE IF NOT EXISTS multiplanet_server_stats (" +
                    "server_id VARCHAR(64) PRIMARY KEY, words_translated_total BIGINT DEFAULT 0, " +
                    "network_id VARCHAR(64), " +
                    "messages_translated_total BIGINT DEFAULT 0, words_per_minute INT DEFAULT 0, " +
                    "messages_per_minute INT DEFAULT 0, gui_clicks BIGINT DEFAULT 0, " +
                    "hologram_updates BIGINT DEFAULT 0, tab_updates BIGINT DEFAULT 0, " +
                    "bypass_words_triggered BIGINT DEFAULT 0, api_failures BIGINT DEFAULT 0, " +
                    "total_api_requests BIGINT DEFAULT 0, last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");

            queries.add("CREATE TABLE IF NOT EXISTS multiplanet_player_stats (" +
                    "uuid VARCHAR(36) PRIMARY KEY, player_name VARCHAR(16), " +
                    "server_id VARCHAR(64), " +
                    "messages_translated INT DEFAULT 0, words_translated INT DEFAULT 0, " +
                    "gui_clicks INT DEFAULT 0, language_switches INT DEFAULT 0)");
            queries.add("CREATE TABLE IF NOT EXISTS multiplanet_global_analytics (" +
                    "metric_name VARCHAR(64) PRIMARY KEY, metric_value BIGINT DEFAULT 0)");

            queries.add("CREATE TABLE IF NOT EXISTS multiplanet_web_tokens (uuid VARCHAR(36) PRIMARY KEY, token VARCHAR(16), target_type VARCHAR(10), target_name VARCHAR(64), expires_at TIMESTAMP)");

        }

        for (String query : queries) {
            // Each statement has its own try, so one failing table does not stop the others.
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.execute();
            } catch (SQLException e) {
                plugin.getLogger().severe("Errore durante l'inizializzazione della tabella: " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so the main thread and the async loader cannot reconnect at the same time; the
     * statements themselves run outside this lock.
     */
    private synchronized void ensureConnection() throws SQLException {
        if (connection == null || connection.isClosed() || usingFallback) {
            // While on the SQLite fallback, try to switch back to the configured MySQL server first
            if (usingFallback && plugin.getConfig().getString("database.type", "sqlite").equalsIgnoreCase("mysql")) {
                try {
                    ConfigurationSection mysql = plugin.getConfig().getConfigurationSection("database.mysql");
                    // The 2-second timeouts, half of those in connectDatabase, limit how long each
                    // retry can hold up the calling method.
                    String url = String.format("jdbc:mysql://%s:%d/%s?useSSL=%b&autoReconnect=true&connectTimeout=2000&socketTimeout=2000&serverTimezone=UTC",
                            mysql.getString("host"), mysql.getInt("port"), mysql.getString("database"), mysql.getBoolean("useSSL"));
                    Connection testConn = DriverManager.getConnection(url, mysql.getString("username"), mysql.getString("password"));
                    // The SQLite connection is closed only after MySQL answered; tables are then
                    // created on MySQL, and no rows are copied from the SQLite file.
                    if (connection != null && !connection.isClosed()) connection.close();
                    connection = testConn;
                    databaseType = "mysql";
                    usingFallback = false;
                    createTables();
                    plugin.getLogger().info("Database MySQL principale tornato ONLINE! Sincronizzazione ripristinata.");
                    return;
                } catch (SQLException ignored) {
                }
            }
            // On the fallback the open SQLite connection is kept: a new one would leak the old one
            if (connection == null || connection.isClosed()) connectDatabase();
        }
    }

    /**
     * A row found in the table is cached; a missing row or an SQL error returns "en" without
     * caching, so the next call queries again.
     */
    public final String getLanguage(UUID uuid) {
        if (languageCache.containsKey(uuid)) return languageCache.get(uuid);
        String sql = "SELECT lang FROM player_languages WHERE uuid = ?";
        try {
            ensureConnection();
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String lang = rs.getString("lang");
                        languageCache.put(uuid, lang);
                        return lang;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Errore nel recupero della lingua per " + uuid + ": " + e.getMessage());
        }
        return "en";
    }

    /**
     * Unlike getLanguage, a row found here is not put in the cache.
     */
    public final boolean hasLanguageSet(UUID uuid) {
        if (languageCache.containsKey(uuid)) return true;
        String sql = "SELECT 1 FROM player_languages WHERE uuid = ?";
        try {
            ensureConnection();
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Errore in hasLanguageSet per " + uuid + ": " + e.getMessage());
        }
        return false;
    }

    public final void setLanguage(UUID uuid, String lang) {
        // Unsupported codes are dropped without logging. The check lowercases but the value is
        // cached and stored as given, so "EN" passes and is saved as "EN".
        if (!SUPPORTED_LANGUAGES.contains(lang.toLowerCase())) return;
        // The cache is updated before and regardless of the database write, so a failed write
        // still changes what getLanguage returns until close.
        languageCache.put(uuid, lang);

        try {
            ensureConnection(); // first: it may switch from the SQLite fallback back to MySQL
            // The MySQL form binds the language twice, hence the third parameter below; the SQLite
            // form reads it from excluded.lang and needs only two.
            String sql = databaseType.equals("mysql") ?
                    "INSERT INTO player_languages (uuid, lang) VALUES (?, ?) ON DUPLICATE KEY UPDATE lang = ?" :
                    "INSERT INTO player_languages (uuid, lang) VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE SET lang = excluded.lang";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, lang);
                if (databaseType.equals("mysql")) stmt.setString(3, lang);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Errore nell'aggiornamento lingua per " + uuid + ": " + e.getMessage());
        }
    }

    public final void forceLanguage(String playerName, String langTarget) {
        // One to sixteen letters, digits or underscores, which also fits the VARCHAR(16)
        // player_name column.
        if (playerName == null || !playerName.matches("^[a-zA-Z0-9_]{1,16}$")) {
            plugin.getLogger().warning("Invalid player name: " + playerName);
            return;
        }

        if (!SUPPORTED_LANGUAGES.contains(langTarget.toLowerCase())) {
            plugin.getLogger().warning("Invalid language: " + langTarget);
            return;
        }

        // A name is resolved to a UUID even for a player who is not online.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(playerName);
        UUID targetUuid = targetPlayer.getUniqueId();

        setLanguage(targetUuid, langTarget);

        String uuidStr = targetUuid.toString();
        // For "es" this gives "Admin forced language to ES". The history row is written even if
        // the language write just failed.
        String actionDetails = "Admin forced language to " + langTarget.toUpperCase();
        String sql = "INSERT INTO player_language_history (uuid, player_name, action_details) VALUES (?, ?, ?)";

        try {
            ensureConnection();
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, uuidStr);
                stmt.setString(2, playerName);
                stmt.setString(3, actionDetails);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Errore nel loggare l'azione per " + playerName + ": " + e.getMessage());
        }
    }

    public final List<String> getLanguageHistory(String playerName) {
        List<String> historyList = new ArrayList<>();
        // History is matched by name rather than UUID, newest id first, at most 10 rows.
        String sql = "SELECT action_details, timestamp FROM player_language_history WHERE player_name = ? ORDER BY id DESC LIMIT 10";
        try {
            ensureConnection();
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerName);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String action = rs.getString("action_details");
                        String time = rs.getString("timestamp");
                        // Each row becomes a line with § color codes, using the timestamp text as
                        // the driver returns it.
                        historyList.add("§8[" + time + "] §7" + action);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Errore nel recupero della cronologia di " + playerName + ": " + e.getMessage());
        }
        // The returned list is never empty: no rows, or an SQL error, yields this one message
        // line.
        if (historyList.isEmpty()) historyList.add("§cnessuna cronologia trovata per questo giocatore.");
        return historyList;
    }

    public final void loadLanguageAsync(Player player) {
        if (player == null) return;
        // The UUID is read here on the calling thread; the query then runs on a Bukkit async task.
        UUID uuid = player.getUniqueId();
        String sql = "SELECT lang FROM player_languages WHERE uuid = ?";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ensureConnection();
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    stmt.setString(1, uuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        // Only an existing row updates the cache; with no row, getLanguage later
                        // queries again and returns "en".
                        if (rs.next()) {
                            String lang = rs.getString("lang");
                            languageCache.put(uuid, lang);
                            plugin.logDebug("Cache aggiornata asincronamente per " + player.getName() + " -> " + lang.toUpperCase(), "INFO");
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Errore nel caricamento asincrono per " + player.getName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * The returned connection is the shared one; if a caller closes it, the next ensureConnection
     * reopens it through connectDatabase.
     */
    public final Connection getConnection() throws SQLException {
        ensureConnection();
        return connection;
    }

    public final void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                // The cache is cleared only when an open connection was closed.
                languageCache.clear();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Errore durante la chiusura del database: " + e.getMessage());
        }
    }
}
