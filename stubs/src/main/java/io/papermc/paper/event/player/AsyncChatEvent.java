// Stand-in for the Paper API (io.papermc.paper.event.player.AsyncChatEvent): fired off the main thread.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncChatEvent extends Event {
    private final Player player;
    private final Set<Audience> viewers;
    /**
     * Final with no setter here; Paper's event also lets listeners replace it through
     * message(Component).
     */
    private final Component message;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        this.player = player;
        this.viewers = viewers;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
