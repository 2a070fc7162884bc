// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A player's connection to a backend server, the source of the messages that server sends. */
public interface ServerConnection extends ChannelMessageSource {
}
