// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.messages;

/** Something that plug-in messages can be sent to. */
public interface ChannelMessageSink {

    /** Returns false when the message could not be sent. */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
