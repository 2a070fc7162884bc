// Stand-in for ProtocolLib (com.comphenix.protocol.wrappers.WrappedChatComponent): a chat component as JSON.
package com.comphenix.protocol.wrappers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public final class WrappedChatComponent {
    private final String json;

    private WrappedChatComponent(String json) { this.json = json; }

    public static WrappedChatComponent fromJson(String json) { return new WrappedChatComponent(json); }

    // The stand-in server's own component type is adventure's Component
    public static WrappedChatComponent fromHandle(Object handle) {
        if (handle instanceof Component c) return fromJson(GsonComponentSerializer.gson().serialize(c));
        throw new IllegalArgumentException("Not a chat component: " + handle);
    }

    public String getJson() { return json; }

    @Override
    public String toString() { return json; }
}
