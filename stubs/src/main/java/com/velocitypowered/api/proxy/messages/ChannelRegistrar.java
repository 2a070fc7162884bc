// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.messages;

/** Where plug-ins register the channels they listen on. */
public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}
