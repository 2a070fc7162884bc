// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

/** A backend server known to the proxy; sendPluginMessage comes from ChannelMessageSink. */
public interface RegisteredServer extends ChannelMessageSink {
}
