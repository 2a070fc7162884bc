// Stand-in for ProtocolLib (com.comphenix.protocol.events.PacketAdapter).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    protected PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = Set.of(types);
    }

    public Plugin getPlugin() { return plugin; }
    public ListenerPriority getPriority() { return priority; }
    public Set<PacketType> getSendingTypes() { return types; }

    public void onPacketSending(PacketEvent event) {}
}
