/*
 * Checks plugin startup: after enabling, the command, the Bukkit listeners, the packet listeners,
 * the PlaceholderAPI expansion, the proxy channel and the data files are all in place. It also
 * checks that a player's language is stored in SQLite, both across a restart and when MySQL cannot
 * be reached.
 */
package it.pelriza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;

import it.pelriza.commands.LanguageCommand;
import it.pelriza.database.LanguageManager;
import it.pelriza.guis.ConfirmGuiListener;
import it.pelriza.guis.LanguageGui;
import it.pelriza.listeners.ChatTranslator;
import it.pelriza.listeners.LangDetector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void enablesWithEveryPartRegistered() throws Exception {
        try (TestServer test = TestServer.start("startup")) {
            MultiPlanet plugin = test.plugin();
            assertTrue(plugin.isEnabled());
            assertTrue(plugin.getCommand("lang").getExecutor() instanceof LanguageCommand);
            assertTrue(plugin.getCommand("lang").getTabCompleter() instanceof LanguageCommand);
            // Compared as an exact set, so an added or missing listener class fails the test.
            Set<Class<?>> listeners = test.server.getPluginManager().getRegisteredListeners(plugin).stream()
                    .map(Object::getClass).collect(Collectors.toSet());
            assertEquals(Set.of(LanguageGui.class, ConfirmGuiListener.class, LangDetector.class, ChatTranslator.class), listeners);
            // Only listeners owned by this plugin count, and their sending types are merged into
            // one set. CHAT is absent because the plugin's listeners do not claim it.
            Set<PacketType> packets = ProtocolLibrary.getProtocolManager().getPacketListeners().stream()
                    .filter(l -> l.getPlugin() == plugin).map(PacketAdapter::getSendingTypes)
                    .flatMap(Set::stream).collect(Collectors.toSet());
            assertEquals(Set.of(PacketType.Play.Server.OPEN_WINDOW, PacketType.Play.Server.SET_SLOT, PacketType.Play.Server.WINDOW_ITEMS,
                    PacketType.Play.Server.SET_TITLE_TEXT, PacketType.Play.Server.SET_SUBTITLE_TEXT, PacketType.Play.Server.SET_ACTION_BAR_TEXT,
                    PacketType.Play.Server.SYSTEM_CHAT, PacketType.Play.Server.DISGUISED_CHAT, PacketType.Play.Server.ENTITY_METADATA), packets);
            assertTrue(PlaceholderAPI.isRegistered("multiplanet"));
            // The proxy channel must be registered in both directions.
            assertTrue(test.server.getMessenger().isIncomingChannelRegistered(plugin, "velocity:multiplanet"));
            assertTrue(test.server.getMessenger().isOutgoingChannelRegistered(plugin, "velocity:multiplanet"));
            assertTrue(test.dataFile("config.yml").exists() && test.dataFile("messages.yml").exists());
        }
    }

    @Test
    void languageIsKeptInSqliteAcrossRestarts() throws Exception {
        // The offline UUID depends only on the name, so it is the same before and after the
        // restart.
        UUID uuid = Server.offlineUuid("Steve");
        try (TestServer test = TestServer.start("sqlite-restart")) {
            test.plugin().getDatabaseManager().setLanguage(uuid, "es");
            test.restart();
            assertEquals("es", test.plugin().getDatabaseManager().getLanguage(uuid));
            assertTrue(test.dataFile("languages.db").exists());
        }
    }

    @Test
    void unreachableMysqlFallsBackToSqlite() throws Exception {
        // With port 1 no MySQL server can answer, so the plugin has to store languages in SQLite.
        try (TestServer test = TestServer.start("mysql-fallback", "database.type", "mysql", "database.mysql.port", 1)) {
            // LanguageManager keeps its connection in a private field, so reflection reads it to
            // compare before and after the write.
            java.lang.reflect.Field field = LanguageManager.class.getDeclaredField("connection");
            field.setAccessible(true);
            Connection sqlite = (Connection) field.get(test.plugin().getDatabaseManager());
            test.plugin().getDatabaseManager().setLanguage(Server.offlineUuid("Steve"), "it");
            assertTrue(field.get(test.plugin().getDatabaseManager()) == sqlite || sqlite.isClosed()); // no connection left open behind
            // A separate JDBC connection reads languages.db to prove the row reached the file, not
            // just the plugin's memory.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + test.dataFile("languages.db"));
                 ResultSet rs = c.createStatement().executeQuery("SELECT lang FROM player_languages")) {
                assertTrue(rs.next());
                assertEquals("it", rs.getString(1));
            }
        }
    }
}
