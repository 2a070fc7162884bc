package it.pelriza;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.Console;
import standin.Proxy;
import standin.Translator;

/**
 * The stand-in Paper server with MultiPlanet from target/classes, in its own folder under target/work, configured
 * like a user would (config.yml written before the first start) and pointed at the translator stand-in.
 */
final class TestServer implements AutoCloseable {
    static Translator translator;

    final File root;
    Server server;
    /** Set before boot: the stand-in Velocity proxy in front of the server, as the console's --proxy has it. */
    Proxy proxy;

    private TestServer(File root) { this.root = root; }

    /** overrides: config path, value, path, value... */
    static TestServer start(String name, Object... overrides) throws Exception {
        TestServer test = prepare(name, overrides);
        test.boot();
        return test;
    }

    /** The folder with config.yml written; the server is not started. */
    static TestServer prepare(String name, Object... overrides) throws Exception {
        // Started once, then shared by every TestServer in this JVM.
        if (translator == null) translator = Translator.start(0);
        File root = new File("tests", name).getAbsoluteFile();
        // Wiped first so no test starts on data left by an earlier run.
        deleteTree(root.toPath());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        config.set("translator.active-provider", "custom");
        config.set("translator.custom-url", translator.url());
        // Pairs of path and value, applied after the translator settings, so they can override
        // them. An odd count throws ArrayIndexOutOfBoundsException; a non-String path throws
        // ClassCastException.
        for (int i = 0; i < overrides.length; i += 2) config.set((String) overrides[i], overrides[i + 1]);
        // Written before the server exists, so the plugin reads it on its first enable.
        config.save(new File(root, "plugins/MultiPlanet/config.yml"));
        return new TestServer(root);
    }

    void boot() throws Exception {
        server = new Server(root, TestServer.class.getClassLoader(), System.out);
        // The method reference binds the current proxy; setting the field later takes effect only
        // at the next boot.
        if (proxy != null) server.setProxy(proxy::fromServer);
        server.start();
    }

    void restart() throws Exception {
        // Same root folder, so the data files stay across the restart.
        server.stop();
        boot();
    }

    MultiPlanet plugin() { return (MultiPlanet) server.getPlugin(); }

    File dataFile(String name) { return new File(root, "plugins/MultiPlanet/" + name); }

    Player join(String name, String locale) { return server.join(name, locale, false); }

    Player joinOp(String name, String locale) { return server.join(name, locale, true); }

    /** A console line, as typed into the stand-in server's console. */
    void console(String line) throws InterruptedException { new Console(server).run(line); }

    /** A console line, and the last line the console was sent. */
    String reply(String line) throws InterruptedException {
        console(line);
        return server.consoleLines().get(server.consoleLines().size() - 1);
    }

    /** What the server sends the proxy on velocity:multiplanet, as it arrives. */
    java.util.List<byte[]> captureProxyMessages() {
        // Replaces any proxy set at boot. A copy-on-write list, because messages can be added
        // while the test reads it.
        java.util.List<byte[]> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
        server.setProxy((channel, data) -> messages.add(data));
        return messages;
    }

    /** The server totals of the last BULK_SERVER_STATS: words, messages, clicks, drops, interactions, opens, toggles, commands, play time. */
    static long[] lastBulkTotals(java.util.List<byte[]> messages) throws java.io.IOException {
        // Message layout: a tag, one skipped string, two longs, 8 skipped bytes, then seven longs,
        // giving nine totals. Each later message overwrites the earlier ones; with none, all
        // totals stay 0.
        long[] totals = new long[9];
        for (byte[] data : messages) {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            if (!in.readUTF().equals("BULK_SERVER_STATS")) continue;
            in.readUTF();
            totals[0] = in.readLong();
            totals[1] = in.readLong();
            in.skipBytes(8);
            for (int i = 2; i < 9; i++) totals[i] = in.readLong();
        }
        return totals;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 checks 50 ms apart, about 10 s in all.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("Timed out waiting for: " + what);
    }

    static boolean sees(Player player, String text) {
        // A substring match against any line shown so far.
        return player.screen().stream().anyMatch(line -> line.contains(text));
    }

    static void awaitSees(Player player, String text) throws InterruptedException {
        await(player.getName() + " sees '" + text + "' in " + player.screen(), () -> sees(player, text));
    }

    @Override
    public void close() { server.stop(); }

    static void deleteTree(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order deletes children before their folder. A failed delete is ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
