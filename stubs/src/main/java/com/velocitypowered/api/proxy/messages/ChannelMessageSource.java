// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.proxy.messages;

/** Something that plug-in messages come from. */
public interface ChannelMessageSource {
}
