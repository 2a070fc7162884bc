// Stand-in for the Paper server (org.bukkit.Server): loads the plug-in from plugin.yml beside the stand-ins of the
// plug-ins it talks to, runs the main thread, and delivers joins, commands, chat, clicks, packets and plug-in messages.
package org.bukkit;

import com.comphenix.protocol.ProtocolLibrary;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;

import eu.decentsoftware.holograms.api.DecentHologramsAPI;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.neznamy.tab.api.TabAPI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    public static final List<String> HOSTED_PLUGINS = List.of("ProtocolLib", "PlaceholderAPI", "TAB", "DecentHolograms", "FancyHolograms");

    private final File root;
    private final ClassLoader loader;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final World world = new World();
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<String> consoleLines = new CopyOnWriteArrayList<>();
    private final ExecutorService chatThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { consoleLines.add(message); print(message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private volatile BiConsumer<String, byte[]> proxy;
    private JavaPlugin plugin;

    public Server(File root, ClassLoader loader, PrintStream out) {
        this.root = root;
        this.loader = loader;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                StringWriter trace = new StringWriter();
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
                print("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + r.getLevel() + "]: " + r.getMessage() + (r.getThrown() != null ? "\n" + trace : ""));
            }
            public void flush() {}
            public void close() {}
        });
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void print(String line) { if (out != null) out.println(line); }

    // ---- start and stop ----

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        ProtocolLibrary.reset();
        PlaceholderAPI.reset();
        TabAPI.reset();
        DecentHologramsAPI.reset();
        FancyHologramsPlugin.reset();
        scheduler.start();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        scheduler.callSync(() -> {
            for (String host : HOSTED_PLUGINS) enable(load(new JavaPlugin() {}, host, Map.of()));
            String name = (String) description.get("name");
            Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            cmds.forEach((cmd, info) -> {
                List<String> aliases = info == null ? List.of() : (List<String>) info.getOrDefault("aliases", List.of());
                PluginCommand command = new PluginCommand(cmd);
                own.put(cmd.toLowerCase(), command);
                commands.put(cmd.toLowerCase(), command);
                aliases.forEach(a -> commands.put(a.toLowerCase(), command));
            });
            Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
            perms.forEach((perm, info) -> permissionDefaults.put(perm.toLowerCase(), String.valueOf(info.getOrDefault("default", "op"))));
            // Only onEnable runs here, in the fixed order above. The real server calls onLoad on
            // every plug-in before enabling any, and orders them by depend and softdepend.
            plugin = load((JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance(), name, own);
            enable(plugin);
            return null;
        });
        logger.info("Done! The server is running.");
    }

    private JavaPlugin load(JavaPlugin p, String name, Map<String, PluginCommand> own) {
        p.init(this, name, new File(root, "plugins/" + name), loader, own);
        plugins.add(p);
        pluginManager.addPlugin(p);
        return p;
    }

    /**
     * No PluginEnableEvent is fired here, and disable fires no PluginDisableEvent, unlike the real
     * server.
     */
    private void enable(JavaPlugin p) {
        p.getLogger().info("Enabling " + p.getName());
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
            disable(p);
        }
    }

    public void disable(JavaPlugin p) {
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getName());
        try {
            p.onDisable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        p.setEnabled(false);
        scheduler.cancelTasks(p);
        pluginManager.unregisterAll(p);
        ProtocolLibrary.getProtocolManager().removePacketListeners(p);
        messenger.unregister(p);
    }

    public void stop() {
        scheduler.callSync(() -> {
            for (Player p : getOnlinePlayers()) quit(p.getName());
            List<JavaPlugin> reversed = new ArrayList<>(plugins);
            Collections.reverse(reversed);
            reversed.forEach(this::disable);
            return null;
        });
        scheduler.shutdown();
        chatThreads.shutdownNow();
        logger.info("Server stopped.");
    }

    // ---- what the plug-ins ask of the server ----

    public JavaPlugin getPlugin() { return plugin; }
    public Logger getLogger() { return logger; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Messenger getMessenger() { return messenger; }
    public World getWorld() { return world; }
    public CommandSender getConsoleSender() { return console; }
    public List<String> consoleLines() { return consoleLines; }
    public List<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }

    /**
     * Among names that start with the prefix, Bukkit picks the one closest in length. This stub
     * takes the first such player in join order.
     */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        return getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).findFirst().orElse(null);
    }

    /**
     * The UUID is always the offline-mode one here. A real server in online mode resolves the name
     * to the account's UUID.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID uuid = offlineUuid(name);
        return new OfflinePlayer() {
            public UUID getUniqueId() { return uuid; }
            public String getName() { return name; }
        };
    }

    /**
     * Only true, false and not op are read here. Bukkit also accepts forms such as notop or !op,
     * which this stub treats as op, and it also weighs permission attachments and child
     * permissions.
     */
    public boolean hasPermission(Player player, String permission) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    // ---- plug-in messaging, to and from the proxy ----

    public void setProxy(BiConsumer<String, byte[]> proxy) { this.proxy = proxy; }

    /**
     * The message goes straight to the proxy even with nobody online. The real server sends it
     * through each online player's connection, so there it is dropped when the server is empty.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!messenger.isOutgoingChannelRegistered(source, channel)) throw new IllegalArgumentException("Channel not registered: " + channel);
        if (proxy != null) proxy.accept(channel, message);
    }

    // A message from the proxy rides on a connected player's connection: with nobody online it is lost
    public boolean receivePluginMessage(String channel, byte[] message) {
        List<Player> online = getOnlinePlayers();
        if (online.isEmpty()) return false;
        scheduler.callSync(() -> {
            messenger.dispatchIncomingMessage(online.get(0), channel, message);
            return null;
        });
        return true;
    }

    // ---- what players and the console do ----

    public Player join(String name, String locale, boolean op) {
        return scheduler.callSync(() -> {
            Player player = new Player(this, name, locale, op);
            players.put(name.toLowerCase(), player);
            logger.info(name + " joined the game (locale " + locale + ")");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /**
     * No PlayerQuitEvent is fired here, unlike the real server.
     */
    public void quit(String name) {
        scheduler.callSync(() -> {
            Player player = players.remove(name.toLowerCase());
            if (player == null) return null;
            player.closeInventory();
            player.setOnline(false);
            logger.info(name + " left the game");
            return null;
        });
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return scheduler.callSync(() -> {
            String[] parts = commandLine.trim().replaceFirst("^/", "").split(" ");
            PluginCommand command = commands.get(parts[0].toLowerCase());
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                // The command's plugin.yml permission is not checked, and a false result sends no
                // usage message; the real server does both.
                return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
                return false;
            }
        });
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return scheduler.callSync(() -> {
            String line = commandLine.replaceFirst("^/", "");
            String[] parts = (line.contains(" ") ? line : line + " ").split(" ", -1);
            PluginCommand command = commands.get(parts[0].toLowerCase());
            if (command == null || command.getTabCompleter() == null) return List.<String>of();
            // Without a completer, or with one that returns null, Bukkit offers matching online
            // player names. This stub gives an empty list or passes the null on.
            return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        });
    }

    // Paper fires the chat event off the main thread, then renders the message for each viewer
    public CompletableFuture<Void> chat(Player player, String message) {
        return CompletableFuture.runAsync(() -> {
            Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
            AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(message));
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
            logger.info("<" + player.getName() + "> " + message);
            ChatRenderer renderer = event.renderer();
            for (Audience viewer : event.viewers()) {
                if (viewer instanceof Player p) {
                    p.sendChat(com.comphenix.protocol.PacketType.Play.Server.CHAT, renderer.render(player, Component.text(player.getName()), event.message(), p));
                }
            }
        }, chatThreads);
    }

    /**
     * Only the event is fired. The real server also moves the item when the event is not
     * cancelled, which never happens here.
     */
    public void click(Player player, int rawSlot) {
        scheduler.callSync(() -> {
            if (player.getOpenInventory() != null) pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot));
            return null;
        });
    }
}
