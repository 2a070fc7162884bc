// Stand-in for the Paper API (org.bukkit.plugin.messaging.Messenger): registered plug-in message channels.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<Registration> outgoing = new CopyOnWriteArrayList<>();
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    /**
     * Channel names are stored unchecked here, whereas Paper rejects reserved or malformed names.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(new Registration(plugin, channel, null)); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.stream().anyMatch(r -> r.plugin() == plugin && r.channel().equals(channel));
    }

    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        return incoming.stream().anyMatch(r -> r.plugin() == plugin && r.channel().equals(channel));
    }

    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (Registration r : incoming) if (r.channel().equals(channel)) r.listener().onPluginMessageReceived(channel, player, message);
    }

    public void unregister(Plugin plugin) {
        outgoing.removeIf(r -> r.plugin() == plugin);
        incoming.removeIf(r -> r.plugin() == plugin);
    }
}
