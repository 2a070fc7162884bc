// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A plug-in message passing through the proxy. */
public final class PluginMessageEvent {

    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result;

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() { return source; }
    public ChannelIdentifier getIdentifier() { return identifier; }
    public byte[] getData() { return data.clone(); }
    /**
     * Stores anything, null included, and nothing reads it back; Velocity rejects null.
     */
    public void setResult(ForwardResult result) { this.result = result; }

    /** A handled message stops at the proxy. */
    public static final class ForwardResult {
        private static final ForwardResult HANDLED = new ForwardResult();

        private ForwardResult() {}

        public static ForwardResult handled() { return HANDLED; }
    }
}
