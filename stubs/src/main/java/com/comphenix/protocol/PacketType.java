// Stand-in for ProtocolLib (com.comphenix.protocol.PacketType): the server-bound packets the stand-in server sends,
// with the fields each one carries.
package com.comphenix.protocol;

import java.util.List;

public final class PacketType {
    private final String name;
    private final List<String> fields;

    private PacketType(String name, String... fields) {
        this.name = name;
        this.fields = List.of(fields);
    }

    public String name() { return name; }
    /**
     * This list is a stub addition: ProtocolLib's PacketType has no such list, and real code reads
     * packet fields through PacketContainer modifiers.
     */
    public List<String> fields() { return fields; }

    @Override
    public String toString() { return name; }

    public static final class Play {
        public static final class Server {
            public static final PacketType OPEN_WINDOW = new PacketType("OPEN_WINDOW", "int", "chat");
            public static final PacketType SET_SLOT = new PacketType("SET_SLOT", "int", "int", "int", "item");
            public static final PacketType WINDOW_ITEMS = new PacketType("WINDOW_ITEMS", "int", "int", "itemList");
            public static final PacketType SET_TITLE_TEXT = new PacketType("SET_TITLE_TEXT", "chat");
            public static final PacketType SET_SUBTITLE_TEXT = new PacketType("SET_SUBTITLE_TEXT", "chat");
            public static final PacketType SET_ACTION_BAR_TEXT = new PacketType("SET_ACTION_BAR_TEXT", "chat");
            public static final PacketType SYSTEM_CHAT = new PacketType("SYSTEM_CHAT", "chat");
            public static final PacketType DISGUISED_CHAT = new PacketType("DISGUISED_CHAT", "chat");
            public static final PacketType CHAT = new PacketType("CHAT", "chat");
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA", "int", "dataValues");
        }
    }
}
