// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** A loaded plug-in: its description and its instance. */
public interface PluginContainer {

    PluginDescription getDescription();

    Optional<?> getInstance();
}
