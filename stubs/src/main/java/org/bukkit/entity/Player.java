// Stand-in for the Paper API (org.bukkit.entity.Player): the server side of a connected player, and the client: what the
// server sends goes out as a packet through ProtocolLib's listeners and is then shown as the player's client shows it.
package org.bukkit.entity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender, OfflinePlayer, Audience {
    public static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('§').hexColors().build();

    // What NMS calls the player's handle and its open container (read by reflection for the window id)
    public static final class Handle { public OpenContainer containerMenu; }
    public static final class OpenContainer {
        public final int containerId;
        OpenContainer(int id) { containerId = id; }
    }

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final String locale;
    private final boolean op;
    private volatile boolean online = true;
    private InventoryView openView;
    private int lastWindowId;
    private final Handle handle = new Handle();

    // Client side: what the player's screen shows
    private final List<String> screen = new CopyOnWriteArrayList<>();
    private final List<PacketContainer> packets = new CopyOnWriteArrayList<>();
    private int clientWindow;
    private String[] clientSlots = new String[0];

    public Player(Server server, String name, String locale, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = Server.offlineUuid(name);
        this.locale = locale;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public String getLocale() { return locale; }
    public boolean isOp() { return op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    public World getWorld() { return server.getWorld(); }
    /**
     * This is always the same spot at 0, 64, 0 in the one world, unlike a real player, whose
     * location follows their movement.
     */
    public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
    public Handle getHandle() { return handle; }

    /**
     * No sound packet is sent, so ProtocolLib listeners never see it, unlike on the real server.
     * Only a line appears on the screen.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { client("sound " + sound); }

    @Override public void sendMessage(String message) { sendMessage(LEGACY.deserialize(message)); }
    @Override public void sendMessage(Component message) { sendChat(PacketType.Play.Server.SYSTEM_CHAT, message); }

    public void sendChat(PacketType type, Component message) {
        PacketContainer packet = new PacketContainer(type);
        packet.getChatComponents().write(0, WrappedChatComponent.fromJson(GsonComponentSerializer.gson().serialize(message)));
        ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) { server.sendPluginMessage(source, channel, message); }

    public InventoryView getOpenInventory() { return openView; }

    /**
     * No InventoryOpenEvent is fired, so the opening cannot be cancelled as it can in Bukkit.
     */
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView = new InventoryView(this, inventory);
        lastWindowId = lastWindowId % 100 + 1;
        handle.containerMenu = new OpenContainer(lastWindowId);
        PacketContainer open = new PacketContainer(PacketType.Play.Server.OPEN_WINDOW);
        open.getIntegers().write(0, lastWindowId);
        open.getChatComponents().write(0, WrappedChatComponent.fromJson(GsonComponentSerializer.gson().serialize(LEGACY.deserialize(inventory.getTitle()))));
        ProtocolLibrary.getProtocolManager().sendServerPacket(this, open);
        updateInventory();
        return openView;
    }

    /**
     * No close-window packet is sent to the client, unlike on the real server. The client side is
     * reset directly.
     */
    public void closeInventory() {
        if (openView == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView = null;
        handle.containerMenu = null;
        clientWindow = 0;
        client("menu closed");
    }

    // Sends the open menu's contents again (the items go out as copies, as the real server serializes them)
    public void updateInventory() {
        if (openView == null) return;
        Inventory top = openView.getTopInventory();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < top.getSize(); i++) items.add(top.getItem(i) == null ? null : top.getItem(i).clone());
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.WINDOW_ITEMS);
        packet.getIntegers().write(0, handle.containerMenu.containerId);
        packet.getItemListModifier().write(0, items);
        ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet);
    }

    // ---- client side ----

    public List<String> screen() { return screen; }
    public List<PacketContainer> packets() { return packets; }

    public void client(String line) {
        screen.add(line);
        server.print("[" + name + "] " + line);
    }

    public void receive(PacketContainer packet) {
        packets.add(packet);
        PacketType type = packet.getType();
        if (type == PacketType.Play.Server.OPEN_WINDOW) {
            clientWindow = packet.getIntegers().read(0);
            clientSlots = new String[0];
            client("menu opened: " + text(packet.getChatComponents().read(0)));
        } else if (type == PacketType.Play.Server.WINDOW_ITEMS) {
            if (packet.getIntegers().read(0) != clientWindow) return;
            List<ItemStack> items = packet.getItemListModifier().read(0);
            if (clientSlots.length != items.size()) clientSlots = new String[items.size()];
            for (int i = 0; i < items.size(); i++) show(i, items.get(i));
        } else if (type == PacketType.Play.Server.SET_SLOT) {
            int window = packet.getIntegers().read(0), slot = packet.getIntegers().read(2);
            if (window == 0) client("inventory " + describe(slot, packet.getItemModifier().read(0)));
            else if (window == clientWindow && slot < clientSlots.length) show(slot, packet.getItemModifier().read(0));
        } else if (type == PacketType.Play.Server.ENTITY_METADATA) {
            for (WrappedDataValue value : packet.getDataValueCollectionModifier().read(0)) {
                Object raw = value.getValue() instanceof Optional<?> o ? o.orElse(null) : value.getValue();
                if (raw instanceof WrappedChatComponent c) client("entity " + packet.getIntegers().read(0) + " name: " + text(c));
            }
        } else {
            String kind = type == PacketType.Play.Server.SET_TITLE_TEXT ? "title" : type == PacketType.Play.Server.SET_SUBTITLE_TEXT
                    ? "subtitle" : type == PacketType.Play.Server.SET_ACTION_BAR_TEXT ? "action bar" : "chat";
            client(kind + ": " + text(packet.getChatComponents().read(0)));
        }
    }

    // The client redraws a slot when what it shows changes; empty slots and unnamed panes are not worth a line
    private void show(int slot, ItemStack item) {
        String shown = describe(slot, item);
        if (shown.equals(clientSlots[slot])) return;
        clientSlots[slot] = shown;
        if (!isFiller(item)) client(shown);
    }

    // Empty slots and unnamed decoration panes are not worth a line
    private static boolean isFiller(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null || (meta.hasDisplayName() && meta.getDisplayName().isBlank());
    }

    public static String describe(int slot, ItemStack item) {
        if (item == null) return "slot " + slot + ": empty";
        ItemMeta meta = item.getItemMeta();
        String shown = "slot " + slot + ": " + item.getType() + (meta != null && meta.hasDisplayName() ? " '" + meta.getDisplayName() + "'" : "");
        return meta != null && meta.hasLore() ? shown + " " + meta.getLore() : shown;
    }

    private static String text(WrappedChatComponent component) {
        Component c = GsonComponentSerializer.gson().deserialize(component.getJson());
        List<String> links = new ArrayList<>();
        collectLinks(c, links);
        return LEGACY.serialize(c) + (links.isEmpty() ? "" : " " + Arrays.toString(links.stream().map(l -> "link: " + l).toArray()));
    }

    private static void collectLinks(Component c, List<String> links) {
        if (c.clickEvent() != null && c.clickEvent().action() == ClickEvent.Action.OPEN_URL) links.add(c.clickEvent().value());
        for (Component child : c.children()) collectLinks(child, links);
    }
}
