// Stand-in for ProtocolLib (com.comphenix.protocol.ProtocolManager): every packet the server sends a player runs the
// packet listeners, in priority order, before the player's client gets it.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketAdapter::getPriority));
    }

    public void removePacketListeners(Plugin plugin) { listeners.removeIf(l -> l.getPlugin() == plugin); }
    public List<PacketAdapter> getPacketListeners() { return listeners; }

    public PacketContainer createPacket(PacketType type) { return new PacketContainer(type); }

    public Entity getEntityFromID(World world, int entityId) { return world.getEntity(entityId); }

    public void sendServerPacket(Player receiver, PacketContainer packet) { sendServerPacket(receiver, packet, true); }

    /** filters false: the packet goes straight to the client, past the listeners. */
    public void sendServerPacket(Player receiver, PacketContainer packet, boolean filters) {
        PacketEvent event = new PacketEvent(packet, receiver);
        for (PacketAdapter listener : filters ? listeners : List.<PacketAdapter>of()) {
            if (!listener.getSendingTypes().contains(packet.getType())) continue;
            try {
                listener.onPacketSending(event);
            } catch (Throwable t) {
                listener.getPlugin().getLogger().log(Level.SEVERE, "Packet listener failed on " + packet.getType(), t);
            }
        }
        // Unlike ProtocolLib, which hands the packet to the player's network channel, this stub
        // delivers it synchronously on the calling thread through Player.receive, after all
        // listeners have run.
        if (!event.isCancelled()) receiver.receive(packet);
    }
}
