// Stand-in for the Paper server's console (with --proxy, a Velocity proxy in front of it in the same process): starts the
// stand-in server with the plug-in jar in the current folder and runs one line of standard input at a time. See README.md.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import de.oliver.fancyholograms.api.data.TextHologramData;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.DecentHologramsAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import me.clip.placeholderapi.PlaceholderAPI;
import me.neznamy.tab.api.TabAPI;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private final Server server;

    public Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar multiplanet-stubs-1.0.0-server.jar <plugin jar> [--proxy]");
            System.exit(2);
        }
        File root = new File(".").getAbsoluteFile();
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        Server server = new Server(root, loader, System.out);
        Proxy proxy = null;
        if (Arrays.asList(args).contains("--proxy")) {
            proxy = new Proxy(root.toPath(), loader, server::receivePluginMessage, () -> server.getOnlinePlayers().size());
            server.setProxy(proxy::fromServer);
            proxy.start();
        }
        server.start();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            // one line at a time
        }
        server.stop();
        if (proxy != null) proxy.stop();
        System.exit(0);
    }

    // Runs one console line; false on "stop"
    public boolean run(String line) throws InterruptedException {
        line = line.stripLeading();
        // Lines starting with # are skipped as comments, which Paper's console does not do.
        if (line.isBlank() || line.startsWith("#")) return true;
        server.print("> " + line);
        String[] w = line.split(" ", 3);
        // trailing spaces matter only to tab completion
        String rest = w.length < 3 ? "" : w[0].equals("complete") ? w[2] : w[2].trim();
        // The first word is checked against this console's own verbs (stop, wait, join, leave,
        // hologram, and the player verbs) before anything reaches the command map, where Paper's
        // console would pass the whole line on as a command.
        switch (w[0]) {
            case "stop" -> { return false; }
            // wait N sleeps N × 50 ms, one tick of the 20-per-second clock, so wait 40 pauses 2
            // seconds.
            case "wait" -> Thread.sleep(Long.parseLong(w[1].trim()) * 50);
            case "join" -> server.join(w[1], rest.split(" ")[0], rest.endsWith(" op"));
            case "leave" -> server.quit(w[1]);
            case "hologram" -> hologram(w[1], rest);
            default -> {
                Player p = w.length > 1 ? server.getPlayerExact(w[1]) : null;
                // A player verb goes to the player only when the second word matches an online
                // player's name exactly; otherwise even run or chat fall back to the console's
                // command dispatch.
                if (p == null || !List.of("run", "chat", "click", "complete", "title", "subtitle", "actionbar", "message", "inventory", "item",
                        "nametag", "placeholders", "show").contains(w[0])) {
                    server.dispatchCommand(server.getConsoleSender(), line.trim());
                } else {
                    player(w[0], p, rest);
                }
            }
        }
        return true;
    }

    private void player(String verb, Player p, String rest) {
        switch (verb) {
            case "run" -> server.dispatchCommand(p, rest);
            case "chat" -> server.chat(p, rest).join();
            case "click" -> server.click(p, Integer.parseInt(rest));
            case "complete" -> p.client("completions: " + server.tabComplete(p, rest));
            case "title" -> send(p, PacketType.Play.Server.SET_TITLE_TEXT, rest);
            case "subtitle" -> send(p, PacketType.Play.Server.SET_SUBTITLE_TEXT, rest);
            case "actionbar" -> send(p, PacketType.Play.Server.SET_ACTION_BAR_TEXT, rest);
            case "message" -> server.getScheduler().callSync(() -> { p.sendMessage(ChatColor.translateAlternateColorCodes('&', rest)); return null; });
            case "inventory" -> inventory(p, rest.split("\\|"));
            case "item" -> slot(p, rest);
            case "nametag" -> nametag(p, rest);
            case "placeholders" -> p.client("placeholders: " + TabAPI.getInstance().getPlaceholderManager().apply(p, PlaceholderAPI.setPlaceholders(p, rest)));
            case "show" -> server.getScheduler().callSync(() -> {
                if (DecentHologramsAPI.get().getHologramManager().getHologram(rest) != null) DecentHologramsAPI.get().getHologramManager().getHologram(rest).show(p, 0);
                else if (FancyHologramsPlugin.get().getHologramManager().getHologram(rest) != null) FancyHologramsPlugin.get().getHologramManager().getHologram(rest).showHologram(p);
                else server.print("No hologram " + rest);
                return null;
            });
            default -> throw new IllegalArgumentException(verb);
        }
    }

    private static String json(String legacyAmpersand) {
        return GsonComponentSerializer.gson().serialize(Player.LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', legacyAmpersand)));
    }

    private void send(Player p, PacketType type, String text) {
        PacketContainer packet = new PacketContainer(type);
        packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json(text)));
        server.getScheduler().callSync(() -> { ProtocolLibrary.getProtocolManager().sendServerPacket(p, packet); return null; });
    }

    // inventory NAME TITLE | MATERIAL item name ; lore line ; lore line | ...   (items fill slots 0, 1, 2, ...)
    private void inventory(Player p, String[] parts) {
        Inventory inventory = Bukkit.createInventory(null, 27, ChatColor.translateAlternateColorCodes('&', parts[0].trim()));
        for (int i = 1; i < parts.length; i++) inventory.setItem(i - 1, item(parts[i].trim()));
        server.getScheduler().callSync(() -> p.openInventory(inventory));
    }

    // MATERIAL item name ; lore line ; lore line
    private static ItemStack item(String description) {
        String[] item = description.split(" ", 2);
        ItemStack stack = new ItemStack(Material.matchMaterial(item[0]));
        if (item.length > 1) {
            String[] text = item[1].split(";");
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', text[0].trim()));
            if (text.length > 1) meta.setLore(Arrays.stream(text, 1, text.length).map(l -> ChatColor.translateAlternateColorCodes('&', l.trim())).toList());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    // item NAME SLOT MATERIAL item name ; lore   (a slot of the player's own inventory: 9-35 main, 36-44 hotbar)
    private void slot(Player p, String rest) {
        String[] w = rest.split(" ", 2);
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SET_SLOT);
        packet.getIntegers().write(2, Integer.parseInt(w[0]));
        packet.getItemModifier().write(0, item(w[1]));
        server.getScheduler().callSync(() -> { ProtocolLibrary.getProtocolManager().sendServerPacket(p, packet); return null; });
    }

    private void nametag(Player p, String name) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
        packet.getIntegers().write(0, server.getWorld().spawnEntity().getEntityId());
        packet.getDataValueCollectionModifier().write(0, List.of(new WrappedDataValue(2, Optional.of(WrappedChatComponent.fromJson(json(name))))));
        server.getScheduler().callSync(() -> { ProtocolLibrary.getProtocolManager().sendServerPacket(p, packet); return null; });
    }

    // hologram dh|fh NAME line | line ...
    private void hologram(String kind, String rest) {
        String[] w = rest.split(" ", 2);
        List<String> lines = Arrays.stream(w[1].split("\\|")).map(String::trim).toList();
        Location location = new Location(server.getWorld(), 0, 70, 0);
        if (kind.equals("dh")) {
            DHAPI.createHologram(w[0], location, lines);
        } else {
            TextHologramData data = new TextHologramData(w[0], location);
            data.setText(lines);
            FancyHologramsPlugin.get().getHologramManager().addHologram(FancyHologramsPlugin.get().getHologramManager().create(data));
        }
        server.print("Hologram " + w[0] + " created");
    }
}
