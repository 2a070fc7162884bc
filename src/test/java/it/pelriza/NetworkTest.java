/*
 * Runs the Velocity plug-in in a proxy in front of a test server, both on a MySQL database created
 * for each test and dropped after it. Messages from the proxy to the server pass through a hook,
 * which hands the first two strings of each message to the test before forwarding it. The tests
 * cover the proxy's startup and config, a language change travelling through the proxy, statistics
 * and web tokens landing in MySQL, the stats commands and the language chart. Most checks poll SQL
 * queries until rows appear.
 */
package it.pelriza;

import static it.pelriza.TestServer.await;
import static it.pelriza.TestServer.awaitSees;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockConstruction;

import it.pelriza.database.LanguageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.yaml.snakeyaml.Yaml;

import standin.Proxy;

/**
 * MultiPlanetVelocity in the stand-in Velocity proxy in front of the stand-in Paper server, on a MariaDB database of
 * each test's own (127.0.0.1:3306, root, no password).
 */
class NetworkTest {
    /**
     * JUnit makes a new instance per test by default, so each test gets its own database name from
     * eight characters of a random UUID.
     */
    private final String db = "multiplanet_net_" + UUID.randomUUID().toString().substring(0, 8);
    /** The bStats charts the proxy's plug-in added: chart id -> its own callable. */
    private final Map<String, Callable<?>> charts = new ConcurrentHashMap<>();
    private TestServer test;
    private Proxy proxy;

    @BeforeEach
    void createDatabase() { sql("", "CREATE DATABASE " + db); }

    @AfterEach
    void stopAndDropDatabase() {
        // Server and proxy are stopped before the drop so no connection still uses the database.
        if (test != null) test.close();
        if (proxy != null) proxy.stop();
        sql("", "DROP DATABASE " + db);
    }

    @Test
    void proxyStartWritesItsConfigAndChecksTheConnection() throws Exception {
        // The root is deleted first so no config or network id from an earlier run is present.
        Path root = new File("tests/net-proxy").getAbsoluteFile().toPath();
        TestServer.deleteTree(root);
        writeProxyConfig(root, "wrong");
        String said = startSaying(root);
        // it says so and keeps running
        assertTrue(said.contains("Could not connect to MySQL database!") && said.contains("MultiPlanet - Velocity caricato"), said);
        // The plug-in registers only the velocity:multiplanet channel and adds two bStats charts.
        assertEquals(Set.of("velocity:multiplanet"), Set.copyOf(proxy.registeredChannels().stream().map(c -> c.getId()).toList()));
        assertEquals(Set.of("global_network_wpm", "most_used_languages"), charts.keySet());
        Map<String, Object> config = proxyConfig(root);
        String networkId = (String) config.get("network-id");
        // The plug-in adds a network id made of 'stats-net-' and six digits, and keeps the
        // database settings as written.
        assertTrue(networkId.matches("stats-net-\\d{6}"), networkId);
        assertEquals("wrong", ((Map<?, ?>) config.get("database")).get("password"));

        proxy.stop();
        Path file = root.resolve("plugins/multiplanet-velocity/config.yml");
        // The file is edited in the form the plug-in saved it, with the password unquoted; the
        // restart must connect and keep the same network id.
        Files.writeString(file, Files.readString(file).replace("password: wrong", "password: ''"));
        assertTrue(startSaying(root).contains("Database connection established successfully! Connected to: " + db));
        assertEquals(networkId, proxyConfig(root).get("network-id"));
    }

    @Test
    void confirmedLanguageCrossesTheProxyAndComesBackAsAReload() throws Exception {
        UUID steve = Server.offlineUuid("Steve");
        List<String> toServer = new CopyOnWriteArrayList<>();
        // Each message to the server is recorded, and MySQL is set to 'es' before the message is
        // forwarded, so only a reload that reads the database gives Steve 'es'.
        network("net-reload", message -> {
            toServer.add(message);
            // meanwhile another server of the network saved Steve's language: the reload must read it from MySQL
            sql(db, "UPDATE player_languages SET lang = 'es' WHERE uuid = '" + steve + "'");
        }, "velocity-mode", true);
        test.join("Steve", "en_US");
        test.console("run Steve lang it");
        // Slot 15 confirms Italian in the confirm menu that /lang it opened.
        test.console("click Steve 15");
        await("Steve's language reloaded", () -> "es".equals(test.plugin().getDatabaseManager().getLanguage(steve)));
        // The proxy sends exactly one message: RELOAD_PLAYER with the player name.
        assertEquals(List.of("RELOAD_PLAYER Steve"), toServer);
    }

    @Test
    void chatStatisticsReachTheProxyAndLandInMysql() throws Exception {
        network("net-stats", message -> { }, "velocity-mode", true, "analytics.sync-interval", 1, "analytics.server-id", "lobby");
        // One token expired a minute ago and one expires in five minutes; after a sync only the
        // live one may remain.
        sql(db, "INSERT INTO multiplanet_web_tokens VALUES ('old', 'aaaaaaaaaaaaaaaa', 'server', 'global', NOW() - INTERVAL 1 MINUTE),"
                + " ('new', 'bbbbbbbbbbbbbbbb', 'server', 'global', NOW() + INTERVAL 5 MINUTE)");
        test.join("Mario", "it_IT");
        Player john = test.join("John", "en_US");
        test.console("run John lang it");
        test.console("click John 0"); // a border pane of the confirm menu: a click, no change
        test.console("chat Mario ciao mondo");
        awaitSees(john, "<Mario> hello world");

        String stats = "SELECT network_id, words_translated_total, messages_translated_total, words_per_minute, messages_per_minute,"
                + " gui_clicks FROM multiplanet_server_stats WHERE server_id = 'lobby' AND words_translated_total = 4 AND words_per_minute > 0";
        // Mario's line translated for Mario (it) and John (en): 2 messages, 4 words; the rates are those of the last interval
        await("server statistics in MySQL", () -> !rows(stats).isEmpty());
        // Columns in query order: 0 network id, 2 messages, 4 messages per minute, 5 GUI clicks.
        // rows() returns every value as a string, hence "2" and "1".
        List<String> row = rows(stats).get(0);
        assertEquals(proxyConfig(test.root.toPath()).get("network-id"), row.get(0));
        assertEquals("2", row.get(2));
        assertTrue(Integer.parseInt(row.get(4)) > 0, row::toString);
        assertEquals("1", row.get(5));
        String players = "SELECT player_name, server_id, messages_translated, words_translated, gui_clicks, language_switches"
                + " FROM multiplanet_player_stats ORDER BY player_name";
        await("player statistics in MySQL", () -> rows(players).size() == 2);
        // John has one click and no switch, since the pane click changed nothing; Mario has both
        // translations of his line, 2 messages and 4 words.
        assertEquals(List.of(List.of("John", "lobby", "0", "0", "1", "0"), List.of("Mario", "lobby", "2", "4", "0", "0")), rows(players));
        assertEquals(List.of(List.of("new")), rows("SELECT uuid FROM multiplanet_web_tokens"));
    }

    @Test
    void statsCommandGivesATokenAndTheDashboardLink() throws Exception {
        // Only the MySQL settings are given, with no proxy, so links and tokens come from the
        // server alone.
        test = TestServer.start("net-stats-command", mysql("analytics.server-id", "lobby", "analytics.web-dashboard-url", "http://dash.test"));
        Player mario = test.join("Mario", "it_IT");
        test.console("run Mario lang stats");
        awaitSees(mario, "http://dash.test/?serverId=lobby&playerId=" + mario.getUniqueId() + "&token=");
        assertTrue(TestServer.sees(mario, "&token=" + token(mario.getUniqueId().toString()))); // the stored token is in the link
        test.console("lang stats server");
        awaitConsoleLink("  §b§nhttp://dash.test/?serverId=lobby");
        test.console("lang stats player Mario");
        awaitConsoleLink("  §b§nhttp://dash.test/?serverId=lobby&playerId=" + mario.getUniqueId());
        // One row per UUID: the console's row targets player Mario, the last link it asked for.
        // Both tokens have 16 characters and expire between 290 seconds and five minutes from now;
        // SQL booleans read back as "1".
        List<List<String>> tokens = rows("SELECT uuid, LENGTH(token), target_type, target_name, TIMESTAMPDIFF(SECOND, NOW(), expires_at) > 290,"
                + " expires_at <= NOW() + INTERVAL 5 MINUTE FROM multiplanet_web_tokens ORDER BY uuid");
        assertEquals(List.of(List.of(mario.getUniqueId().toString(), "16", "player", "Mario", "1", "1"), List.of("CONSOLE", "16", "player", "Mario", "1", "1")), tokens);

        // Without a name the command answers with its usage line on the console.
        test.console("lang stats player");
        assertTrue(test.server.consoleLines().contains("§8[§bMultiPlanet§8] §7§cUtilizzo: /lang stats player <nome>"), test.server.consoleLines()::toString);
        test.console("chat Mario ciao mondo");
        // The chat line counts one message for Mario before the sync is tried.
        assertEquals(1, test.plugin().getStatsManager().getPlayerStats().get(mario.getUniqueId()).getMessages());
        test.console("lang stats sync");
        awaitConsole("§8[§bMultiPlanet§8] §7§aSincronizzazione completata con successo!");
        // the statistics API is out of reach here: Mario's counts wait for a sync that gets through
        assertEquals(1, test.plugin().getStatsManager().getPlayerStats().get(mario.getUniqueId()).getMessages());

        test.close();
        // Started without the MySQL settings, the server cannot make a link and says so.
        test = TestServer.start("net-stats-sqlite");
        test.console("lang stats server");
        awaitConsole("§8[§bMultiPlanet§8] §7§cErrore durante la generazione del link.");
    }

    @Test
    void statsSyncFlushesThePlayersToTheProxyAtOnce() throws Exception {
        // An interval of 3600 keeps the timed sync from running during the test, so only the
        // command can push the counts.
        network("net-sync", message -> { }, "velocity-mode", true, "analytics.sync-interval", 3600, "analytics.server-id", "lobby");
        Player mario = test.join("Mario", "it_IT");
        Player john = test.join("John", "en_US");
        test.console("chat Mario ciao mondo");
        test.console("chat John hello friends");
        awaitSees(john, "<Mario> hello world");
        awaitSees(mario, "<John> ciao amici");
        test.console("lang stats sync");
        String players = "SELECT player_name, messages_translated, words_translated FROM multiplanet_player_stats ORDER BY player_name";
        await("player statistics in MySQL", () -> rows(players).size() == 2);
        // Each line is translated for both players, two words each time: 2 messages and 4 words
        // per player, 8 words for the server.
        assertEquals(List.of(List.of("John", "2", "4"), List.of("Mario", "2", "4")), rows(players));
        assertEquals(List.of(List.of("8")), rows("SELECT words_translated_total FROM multiplanet_server_stats WHERE server_id = 'lobby'"));
    }

    @Test
    void mostUsedLanguagesChartReportsTheCommonestLanguage() throws Exception {
        network("net-chart", message -> { });
        // Three players are stored directly in the server's language store; the chart's callable
        // is then called as bStats would call it.
        LanguageManager languages = test.plugin().getDatabaseManager();
        languages.setLanguage(Server.offlineUuid("Ana"), "es");
        languages.setLanguage(Server.offlineUuid("Luis"), "es");
        languages.setLanguage(Server.offlineUuid("Mario"), "it");
        // The chart is expected to map the commonest language, upper-cased, to 1.
        assertEquals(Map.of("ES", 1), charts.get("most_used_languages").call());
    }

    /** The server on MySQL behind the proxy, both in tests/NAME as the console's --proxy has them; toServer sees each message the proxy sends it. */
    private void network(String name, Consumer<String> toServer, Object... overrides) throws Exception {
        // prepare() sets the server up without starting it, so the proxy can be started and
        // attached first; boot() then starts the server.
        test = TestServer.prepare(name, mysql(overrides));
        writeProxyConfig(test.root.toPath(), "");
        // The hook passes the message's first two strings to toServer, then hands the bytes to the
        // server and returns its answer.
        startProxy(test.root.toPath(), (channel, data) -> {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                toServer.accept(in.readUTF() + " " + in.readUTF());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return test.server.receivePluginMessage(channel, data);
        });
        test.proxy = proxy;
        test.boot();
    }

    /** Starts the proxy at root, noting the bStats charts its plug-in adds (the chart objects themselves are mocks). */
    private void startProxy(Path root, BiFunction<String, byte[], Boolean> toServer) throws Exception {
        // The online count reads the server's players, or 0 before a server exists.
        proxy = new Proxy(root, getClass().getClassLoader(), toServer, () -> test == null ? 0 : test.server.getOnlinePlayers().size());
        // The mocks intercept chart construction only while start() runs; each intercepted
        // construction records the chart's id and callable.
        try (MockedConstruction<AdvancedPie> pies = mockConstruction(AdvancedPie.class, (c, context) -> noteChart(context.arguments()));
             MockedConstruction<SingleLineChart> lines = mockConstruction(SingleLineChart.class, (c, context) -> noteChart(context.arguments()))) {
            proxy.start();
        }
    }

    /**
     * Argument 0 is the chart id and argument 1 its callable.
     */
    private void noteChart(List<?> arguments) { charts.put((String) arguments.get(0), (Callable<?>) arguments.get(1)); }

    /** What the proxy and its plug-in log (slf4j-simple, on System.err) while the proxy starts alone. */
    private String startSaying(Path root) throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // Autoflush makes each write reach the buffer at once.
        System.setErr(new PrintStream(said, true, UTF_8));
        try {
            startProxy(root, (channel, data) -> false);
        } finally {
            // The real stderr is restored even if the start fails, and the captured text is echoed
            // to it so it still shows in the test output.
            System.setErr(stderr);
            stderr.print(said.toString(UTF_8));
        }
        return said.toString(UTF_8);
    }

    private void writeProxyConfig(Path root, String password) throws Exception {
        Path file = root.resolve("plugins/multiplanet-velocity/config.yml");
        Files.createDirectories(file.getParent());
        // The password is single-quoted, so an empty one is written as ''.
        Files.writeString(file, "database:\n  host: 127.0.0.1\n  port: 3306\n  database: " + db + "\n  username: root\n  password: '" + password + "'\n");
    }

    private static Map<String, Object> proxyConfig(Path root) throws Exception {
        return new Yaml().load(Files.readString(root.resolve("plugins/multiplanet-velocity/config.yml")));
    }

    private Object[] mysql(Object... overrides) {
        // The MySQL settings come first and the test's overrides follow in the same key and value
        // list.
        return Stream.concat(Stream.of("database.type", "mysql", "database.mysql.host", "127.0.0.1", "database.mysql.username", "root",
                "database.mysql.password", "", "database.mysql.database", db), Stream.of(overrides)).toArray();
    }

    private void awaitConsole(String line) throws InterruptedException {
        // The failure text lists the console lines as they were when the wait began.
        await("the console shows '" + line + "' in " + test.server.consoleLines(), () -> test.server.consoleLines().contains(line));
    }

    /** The link the console was sent carries the token stored for the console. */
    private void awaitConsoleLink(String link) throws InterruptedException {
        await("the console link " + link, () -> test.server.consoleLines().stream().anyMatch(l -> l.startsWith(link + "&token=")));
        // Once any link line appears, the exact line with the console's stored token must be
        // present.
        assertTrue(test.server.consoleLines().contains(link + "&token=" + token("CONSOLE")), test.server.consoleLines()::toString);
    }

    private String token(String uuid) {
        // Takes the first column of the first row; a UUID with no token makes get(0) throw.
        return rows("SELECT token FROM multiplanet_web_tokens WHERE uuid = '" + uuid + "'").get(0).get(0);
    }

    /**
     * Opens a new connection per query and reads each column with getString, so numbers and
     * booleans come back as text.
     */
    private List<List<String>> rows(String query) {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db, "root", "");
             ResultSet rs = c.createStatement().executeQuery(query)) {
            List<List<String>> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sql(String database, String statement) {
        // The database name is appended to the URL; an empty one connects with no default schema,
        // as CREATE and DROP need.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, "root", "")) {
            c.createStatement().execute(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
