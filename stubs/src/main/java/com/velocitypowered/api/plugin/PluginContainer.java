// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.plugin;

/** A loaded plug-in. */
public interface PluginContainer {

    PluginDescription getDescription();
}
