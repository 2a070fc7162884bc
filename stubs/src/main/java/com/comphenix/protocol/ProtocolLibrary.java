// Stand-in for ProtocolLib (com.comphenix.protocol.ProtocolLibrary).
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static ProtocolManager manager = new ProtocolManager();

    private ProtocolLibrary() {}

    public static ProtocolManager getProtocolManager() { return manager; }
    /**
     * reset has no counterpart in ProtocolLib.
     */
    public static void reset() { manager = new ProtocolManager(); }
}
