// Stand-in for the Velocity API (com.velocitypowered.api...): only what MultiPlanetVelocity and bStats call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** Knows the loaded plug-ins. */
public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
