// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.messages;

/** Names a plug-in message channel. */
public interface ChannelIdentifier {

    String getId();
}
